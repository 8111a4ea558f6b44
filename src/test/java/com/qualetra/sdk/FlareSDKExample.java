/*
 * Wires up a host app the way a real one would: one FlareSDK, the four plugins with their
 * settings, debug logging, start, and then an activity so the plugins see the app in the
 * foreground. It then sets a game user, waits until the platform user has reached the Tune plugin,
 * and sends one event, one purchase and one receipt. It then lets the attribute batch fall due and
 * waits for the gateway and AppsFlyer before printing what each got.
 */
package com.qualetra.sdk;

import static com.qualetra.sdk.TestHost.await;
import static com.qualetra.sdk.TestHost.config;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;
import com.qualetra.sdk.gateway.GatewayStandIn;
import com.qualetra.sdk.incubationplugin.IncubationPlugin;
import com.qualetra.sdk.tuneplugin.TunePlugin;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The example: a host app that uses the SDK with all four plugins, against the gateway stand-in.
 * Not a test; run it with mvn -q test -Dtest=FlareSDKExample.
 */
@RunWith(RobolectricTestRunner.class)
public class FlareSDKExample {
    @Test
    public void run() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn();
        Application application = RuntimeEnvironment.getApplication();
        // Plugins read the host's versionName, e.g. as the appVersion sent to the gateway.
        TestHost.setVersionName(application, "1.0");

        // false is passed as stagingEnvironment to every plugin's initialize.
        FlareSDK sdk = new FlareSDK(application, false);
        sdk.addPlugin(new UserAttributesPlugin(application), config());
        sdk.addPlugin(new IncubationPlugin(application), config("gameId", "example-game", "incubationGatewayUrl", gateway.getUrl(),
                "userAttributeUpdateDelaySeconds", 1L));
        sdk.addPlugin(new AppsFlyerPlugin(application), config("devKey", "example-dev-key"));
        sdk.addPlugin(new TunePlugin(application), config("advertiserId", "example-advertiser", "conversionKey", "example-key"));
        sdk.setDebugLogging(true);
        sdk.start();
        // setup runs create, start and resume, so every plugin gets onActivityResumed.
        Robolectric.buildActivity(Activity.class).setup();

        sdk.setGameUserId("player-1");
        // The Tune log line shows that sign-in finished and the platform user reached the plugins;
        // the event, purchase and receipt are sent only after that.
        await(() -> ShadowLog.getLogsForTag("Tune").stream().anyMatch(log -> log.msg.startsWith("setUserId")));
        sdk.trackEvent("level_up", Map.of("level", 2));
        sdk.trackPurchase(0.99, "EUR", "gems", 10);
        sdk.validateReceipt("gems", "EUR", "cmVjZWlwdA==", "c2lnbmF0dXJl");
        // Moves the main looper's clock one second so the attribute batch falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits for four gateway requests and for AppsFlyer to have sent af_purchase.
        await(() -> gateway.requests.size() == 4 && appsFlyerSent().contains("af_purchase"));
        gateway.stop();

        System.out.println("Gateway received: " + gateway);
        System.out.println("AppsFlyer sent: " + appsFlyerSent());
        System.out.println("Tune got: " + ShadowLog.getLogsForTag("Tune").stream().map(log -> log.msg).collect(Collectors.toList()));
    }

    private static String appsFlyerSent() {
        // substring(31) cuts off the 31-character prefix "******* sendTrackingWithEvent: " and
        // leaves the event name.
        return ShadowLog.getLogsForTag("AppsFlyer_4.8.13").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("******* sendTrackingWithEvent: ")).map(msg -> msg.substring(31))
                .collect(Collectors.toList()).toString();
    }
}
