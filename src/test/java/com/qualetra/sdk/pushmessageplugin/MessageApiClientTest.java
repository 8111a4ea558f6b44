/*
 * Checks MessageApiClient against an in-process GatewayStandIn. It registers a user first. The
 * settings, feedback and unknown-user calls then run at once, and each reports its status into its
 * own Answer. The test waits for all three before it stops the server and reads what the gateway
 * kept. A known user's settings and a delivery's feedback must be answered 204. Settings for a
 * user the gateway never registered must come back 404 with no result.
 */
package com.qualetra.sdk.pushmessageplugin;

import static com.qualetra.sdk.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualetra.sdk.TestHost.Answer;
import com.qualetra.sdk.gateway.GatewayStandIn;
import com.qualetra.sdk.incubationplugin.IncubationGatewayClient;
import com.qualetra.sdk.incubationplugin.UserCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageApiClientTest {
    @Test
    public void settingsAndFeedbackReachTheGatewayAndAnUnknownUserGets404() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn();
        Answer<UserCredentials> registered = new Answer<>();
        // Registration is needed first because GatewayStandIn only keeps per-user data for ids in
        // its password map, and only register or login fill that map.
        new IncubationGatewayClient(gateway.getUrl(), "game1").register("1.0", registered);
        await(() -> registered.result != null);
        UserCredentials.User user = registered.result.getUser();

        MessageApiClient client = new MessageApiClient(gateway.getUrl(), "game1");
        Answer<Void> settings = new Answer<>();
        Answer<Void> feedback = new Answer<>();
        Answer<Void> unknown = new Answer<>();
        client.sendSettings(user.getPlatformUserId(), new MessageApiClient.PushNotificationSettings(user.getPassword(), "device1", "token1", true), settings);
        client.sendFeedback("delivery1", new MessageApiClient.PushNotificationFeedback("opened", "device1"), feedback);
        // "nobody" is not in the gateway's password map, so the per-user branch is skipped, no
        // other branch matches and the status keeps its 404 default.
        client.sendSettings("nobody", new MessageApiClient.PushNotificationSettings("x", "device1", "token1", true), unknown);
        // The three calls are asynchronous, so every status must be set before the server is
        // stopped and the gateway's maps are read.
        await(() -> settings.status != null && feedback.status != null && unknown.status != null);
        gateway.stop();

        assertEquals(204, (int) settings.status);
        // The test never passes "FCM". This expects the client to add pushNotificationService
        // itself, since GatewayStandIn keeps the posted settings body as it came.
        assertEquals("FCM", gateway.pushSettings.get(user.getPlatformUserId()).getAsJsonObject().get("pushNotificationService").getAsString());
        assertEquals("token1", gateway.pushSettings.get(user.getPlatformUserId()).getAsJsonObject().get("deviceToken").getAsString());
        assertEquals(204, (int) feedback.status);
        // Each logged request prints as method, path, status and raw body. Index 0 is the
        // registration, so this expects the feedback to be the third request answered.
        assertEquals("POST /game1/pushnotification/deliveries/delivery1/feedback 204 {\"action\":\"opened\",\"deviceId\":\"device1\"}", gateway.requests.get(2).toString());
        assertEquals(404, (int) unknown.status);
        assertNull(unknown.result);
    }
}
