/*
 * Drives AppsFlyerPlugin inside FlareSDK against the real AppsFlyer library and reads what it
 * sends from the library's debug log and its properties. start builds a fresh FlareSDK with a
 * UserAttributesPlugin, the plugin under test and a RecordingPlugin, so each test, or each start
 * within one, acts like a new launch on the same storage. The tests expect tracking to wait for
 * the first platform user, the held-back launch to be sent then, an open attribution to be cached
 * across launches, and the conversion listener to be released only with the last activity.
 */
package com.qualetra.sdk.appsflyerplugin;

import static com.qualetra.sdk.TestHost.await;
import static com.qualetra.sdk.TestHost.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.qualetra.sdk.FlareSDK;
import com.qualetra.sdk.TestHost;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The real AppsFlyer SDK, seen through its debug log and its properties. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerPluginTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private AppsFlyerPlugin appsFlyer;
    private TestHost.RecordingPlugin host;

    private FlareSDK start() {
        TestHost.setVersionName(application, "1.0");
        FlareSDK sdk = new FlareSDK(application, false);
        appsFlyer = new AppsFlyerPlugin(application);
        host = new TestHost.RecordingPlugin(application);
        sdk.addPlugin(new UserAttributesPlugin(application), config());
        sdk.addPlugin(appsFlyer, config("devKey", "dev1"));
        sdk.addPlugin(host, config());
        sdk.setDebugLogging(true);
        // Each test is a new launch: AppsFlyer would otherwise drop one that follows within seconds.
        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(0);
        sdk.start();
        return sdk;
    }

    private static List<String> sent() {
        // Keeps two kinds of line: the name of each event sent and the data payload that goes with
        // it.
        return ShadowLog.getLogsForTag("AppsFlyer_4.8.13").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("******* sendTrackingWithEvent: ") || msg.startsWith("data: "))
                .collect(Collectors.toList());
    }

    private static long count(String message) {
        // Counts exact matches only, so another event whose name starts with Launch is not
        // counted.
        return sent().stream().filter(message::equals).count();
    }

    @Test
    public void theFirstPlatformUserSetsTheCustomerIdAndReplaysTheDeferredLaunch() throws Exception {
        FlareSDK sdk = start();
        Robolectric.buildActivity(Activity.class).setup();
        // Gives the library time to send a launch, so the zero count shows it was held back rather
        // than late.
        Thread.sleep(300);
        assertEquals(0, count("******* sendTrackingWithEvent: Launch"));

        sdk.setPlatformUser("p1", "secret");
        // A second platform user must not send another launch or login, nor replace the customer
        // id.
        sdk.setPlatformUser("p2", "secret");
        await(() -> count("******* sendTrackingWithEvent: Launch") == 1 && count("******* sendTrackingWithEvent: af_login") == 1);
        // APP_USER_ID holds the customer id, taken from the first user only.
        assertEquals("p1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
    }

    @Test
    public void eventsAndPurchasesWaitForThePlatformUser() throws Exception {
        FlareSDK sdk = start();
        Robolectric.buildActivity(Activity.class).setup();
        sdk.trackEvent("early", Map.of());
        sdk.setPlatformUser("p1", "secret");
        sdk.trackEvent("levelUp", Map.of("level", 3));
        sdk.trackPurchase(4.99, "EUR", "gems", 2);
        // Four payloads: the held-back launch, af_login, levelUp and the purchase; early is
        // expected never to be sent.
        await(() -> sent().stream().filter(msg -> msg.startsWith("data: ")).count() == 4);

        String data = String.join("\n", sent());
        // Parameters arrive as JSON text inside eventValue, hence the escaped quotes, e.g.
        // {"level":3} shows as {\"level\":3}.
        assertTrue(data.contains("\"eventValue\":\"{\\\"level\\\":3}\""));
        // The purchase's price, currency, sku and quantity appear as af_revenue, af_currency,
        // af_content_id and af_quantity.
        assertTrue(data.contains("\"af_revenue\\\":4.99"));
        assertTrue(data.contains("\"af_currency\\\":\\\"EUR\\\""));
        assertTrue(data.contains("\"af_content_id\\\":\\\"gems\\\""));
        assertTrue(data.contains("\"af_quantity\\\":2"));
        assertEquals(0, count("******* sendTrackingWithEvent: early"));
    }

    @Test
    public void openAttributionIsCachedAndMergedOverTheInstallConversion() {
        start();
        // First launch: an open attribution link arrives and is cached.
        appsFlyer.onAppOpenAttribution(Map.of("link", "myapp://open?userattr[campaign]=spring"));
        // Second launch over the same storage: the install conversion carries campaign=organic and
        // media=tv.
        start();
        appsFlyer.onInstallConversionDataLoaded(Map.of("link", "myapp://x?userattr[campaign]=organic&userattr[media]=tv", "none", ""));
        // The cached open value wins for campaign, while media, found only in the conversion,
        // still gets through.
        assertEquals("spring", host.userAttributes.get("campaign"));
        assertEquals("tv", host.userAttributes.get("media"));
    }

    /** The conversion listener AppsFlyer 4.8.13 keeps in a static field of AppsFlyerLib. */
    private static Object conversionListener() throws Throwable {
        return MethodHandles.privateLookupIn(AppsFlyerLib.class, MethodHandles.lookup())
                .findStaticGetter(AppsFlyerLib.class, "\u02cf\u0971", AppsFlyerConversionListener.class).invoke();
    }

    @Test
    public void theConversionListenerStaysUntilTheLastActivityIsDestroyed() throws Throwable {
        start();
        // Two activities, like a splash screen followed by a main screen.
        ActivityController<Activity> splash = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        splash.pause().stop().destroy();
        // With one activity still alive, the plugin stays the listener.
        assertSame(appsFlyer, conversionListener());
        main.pause().stop().destroy();
        // Destroying the last activity clears it.
        assertNull(conversionListener());
    }
}
