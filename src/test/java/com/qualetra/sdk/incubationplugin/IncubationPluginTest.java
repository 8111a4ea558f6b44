/*
 * Runs IncubationPlugin inside FlareSDK against a fresh GatewayStandIn for each test and checks
 * what reaches it. The tests cover sign-in (register once, log in after that), retry only on
 * failure, new sessions after long pauses, events only after sign-in, receipts held until sign-in,
 * and delayed attribute batches. Each start builds a new FlareSDK on the same application, so
 * plugin storage carries over like a relaunch, and idleFor moves the main looper's clock past the
 * short retry and batch delays.
 */
package com.qualetra.sdk.incubationplugin;

import static com.qualetra.sdk.TestHost.await;
import static com.qualetra.sdk.TestHost.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualetra.sdk.FlareSDK;
import com.qualetra.sdk.TestHost;
import com.qualetra.sdk.gateway.GatewayStandIn;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Sign-in, sessions, events, receipts and user attributes, from FlareSDK against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
// Puts the plugin's session clock on Robolectric's clock, which idleFor moves on.
@Config(instrumentedPackages = "com.qualetra.sdk.incubationplugin")
public class IncubationPluginTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;
    private UserAttributesPlugin userAttributes;
    private TestHost.RecordingPlugin host;

    @Before
    public void setUp() throws Exception {
        // The appVersion and client_version checked below are expected to equal this value.
        TestHost.setVersionName(application, "2.0");
        gateway = new GatewayStandIn();
    }

    @After
    public void tearDown() {
        // Stops the gateway even when a test fails; tests that swap gateways stop the earlier one
        // themselves.
        gateway.stop();
    }

    private FlareSDK start(String gatewayUrl) {
        FlareSDK sdk = new FlareSDK(application, false);
        userAttributes = new UserAttributesPlugin(application);
        host = new TestHost.RecordingPlugin(application);
        // Added first, so that IncubationPlugin, not the host, ends up as the attributes' listener.
        sdk.addPlugin(host, config());
        sdk.addPlugin(userAttributes, config());
        sdk.addPlugin(new IncubationPlugin(application), config("gameId", "game1", "incubationGatewayUrl", gatewayUrl,
                "retryAuthenticationDelaySeconds", 1L, "userAttributeUpdateDelaySeconds", 2L));
        sdk.start();
        return sdk;
    }

    private FlareSDK signIn(FlareSDK sdk, String gameUserId) throws InterruptedException {
        // Cleared first so the wait sees this sign-in and not one left from an earlier start.
        host.platformUserId = null;
        sdk.setGameUserId(gameUserId);
        await(() -> host.platformUserId != null);
        return sdk;
    }

    private List<String> requests(String pathEnd) {
        // Each entry is the status, a space and the body, e.g. 204 followed by the JSON.
        return gateway.requests.stream().filter(request -> request.path.endsWith(pathEnd))
                .map(request -> request.status + " " + request.body).collect(Collectors.toList());
    }

    private JsonObject body(String pathEnd, int index) {
        String request = requests(pathEnd).get(index);
        // substring(4) drops the three-digit status and its space, and the regex strips the outer
        // brackets, so a one-element list parses as its single object.
        return JsonParser.parseString(request.substring(4).replaceAll("^\\[|\\]$", "")).getAsJsonObject();
    }

    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void signInRegistersOnceThenLogsInWithStoredCredentials() throws Exception {
        // First start: nothing is stored yet, so the plugin registers.
        signIn(start(gateway.getUrl()), "g1");
        String platformUserId = host.platformUserId;
        assertEquals(1, requests("/game1/users/register").size());

        // The second start logs in with the stored credentials as the same platform user, and the
        // register count stays at one.
        signIn(start(gateway.getUrl()), "g1");
        assertEquals(platformUserId, host.platformUserId);
        assertEquals(platformUserId, body("/game1/users/login", 0).get("platformUserId").getAsString());
        assertEquals(1, requests("/users/register").size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyGameUserIdIsRefused() {
        start(gateway.getUrl()).setGameUserId("");
    }

    @Test
    public void refusedLoginEndsWithoutRetryWhileAFailureRetries() throws Exception {
        signIn(start(gateway.getUrl()), "g1");
        gateway.stop();
        // A fresh gateway holds no users, so the login with stored credentials is expected to get
        // 404.
        gateway = new GatewayStandIn();
        start(gateway.getUrl()).setGameUserId("g1");
        await(() -> gateway.requests.size() == 1);
        // Five seconds is well past the one-second retry delay, so a retry would show as a second
        // request.
        idleFor(5);
        Thread.sleep(200);
        // The text from after the list's opening bracket up to the first body's brace holds just
        // method, path and status.
        assertEquals("POST /game1/users/login 404", gateway.requests.toString().split(" \\{")[0].substring(1));
        assertEquals(1, gateway.requests.size());

        gateway.stop();
        // With the gateway stopped and a new game user, register fails at the connection, and one
        // idle second later a second attempt is logged.
        start(gateway.getUrl()).setGameUserId("g2");
        await(() -> registerFailures() == 1);
        idleFor(1);
        await(() -> registerFailures() == 2);
    }

    private static long registerFailures() {
        return ShadowLog.getLogsForTag("IncubationPlugin").stream()
                .filter(log -> log.msg.equals("Something wrong when trying to register")).count();
    }

    @Test
    public void onlyAResumeAfterALongPauseOpensANewSession() throws Exception {
        FlareSDK sdk = start(gateway.getUrl());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        signIn(sdk, "g1");
        sdk.trackEvent("first", Map.of());
        activity.pause();
        idleFor(30);
        activity.resume().pause();
        // A 30-second pause kept the session; after 61 seconds the next resume is expected to sign
        // in again by login with a new sessionId.
        idleFor(61);
        host.platformUserId = null;
        activity.resume();
        await(() -> host.platformUserId != null);
        sdk.trackEvent("second", Map.of());
        await(() -> requests("/events").size() == 2);

        assertEquals(1, requests("/users/login").size());
        assertNotEquals(body("/events", 0).get("sessionId"), body("/events", 1).get("sessionId"));
    }

    @Test
    public void eventsBeforeSignInAreDroppedAndLaterOnesCarryTheSession() throws Exception {
        FlareSDK sdk = start(gateway.getUrl());
        // No session exists before sign-in, so this event is expected never to reach the gateway.
        sdk.trackEvent("early", Map.of());
        signIn(sdk, "g1");
        sdk.trackEvent("levelUp", Map.of("level", 3));
        await(() -> requests("/events").size() == 1);

        JsonObject event = body("/events", 0);
        // 204 means the gateway accepted the batch and returned no body.
        assertEquals("204", requests("/events").get(0).substring(0, 3));
        assertEquals("EVENT", event.get("type").getAsString());
        assertEquals("2.0", event.get("appVersion").getAsString());
        // The event name goes inside eventAttributes, while type stays EVENT.
        assertEquals("levelUp", event.getAsJsonObject("eventAttributes").get("eventName").getAsString());
        assertEquals(3, event.getAsJsonObject("parameters").get("level").getAsInt());
    }

    @Test
    public void receiptsWaitForSignInAcrossInstancesThenGoAtOnce() throws Exception {
        // Before sign-in the receipt is stored, and this instance is then dropped.
        start(gateway.getUrl()).validateReceipt("gems", "EUR", "r1", "s1");
        // A new instance over the same storage signs in and sends the stored receipt.
        FlareSDK sdk = signIn(start(gateway.getUrl()), "g1");
        await(() -> requests("/receipts").size() == 1);
        // Once signed in, a receipt goes out at once.
        sdk.validateReceipt("coins", "USD", "r2", "s2");
        await(() -> requests("/receipts").size() == 2);

        assertEquals("gems", body("/receipts", 0).get("productId").getAsString());
        JsonObject receipt = body(host.platformUserId + "/receipts", 1);
        assertEquals("g1", receipt.get("gameUserId").getAsString());
        assertEquals("s2", receipt.get("signature").getAsString());
        assertEquals(2, gateway.receipts.get(host.platformUserId).size());
    }

    @Test
    public void userAttributesGoInOneBatchAfterSignInAndLaterOnesInTheNext() throws Exception {
        signIn(start(gateway.getUrl()), "g1");
        userAttributes.updateUserAttributes(Map.of("source", "mail"));
        // Two seconds is the batch delay set in start.
        idleFor(2);
        await(() -> requests("/attributes").size() == 1);
        JsonObject kept = gateway.attributes.get(host.platformUserId);
        // The kept attributes also hold client_version and gameUserId besides the update.
        assertEquals("2.0", kept.get("client_version").getAsString());
        assertEquals("g1", kept.get("gameUserId").getAsString());
        assertEquals("mail", kept.get("source").getAsString());

        userAttributes.updateUserAttributes(Map.of("level", 7));
        idleFor(2);
        await(() -> requests("/attributes").size() == 2);
        // The second batch holds only the new key, not the earlier source.
        assertEquals("204 [{\"key\":\"level\",\"value\":7}]", requests("/attributes").get(1));
    }
}
