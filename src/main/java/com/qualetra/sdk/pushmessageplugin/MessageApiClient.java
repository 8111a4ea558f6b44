/*
 * Posts push-notification settings and delivery feedback as JSON to a game-scoped REST service.
 * The constructor fixes the base URL and game id once. Each send method appends its resource path,
 * hands its body to a new HttpPostAsyncTask that expects a Void response, and starts it, so the
 * call returns at once and the outcome reaches the caller only through the callback.
 */
package com.qualetra.sdk.pushmessageplugin;

import com.qualetra.sdk.restclient.HttpPostAsyncTask;
import com.qualetra.sdk.restclient.HttpPostCallback;

public class MessageApiClient {
    private String baseUrlWithGameId = "";

    public MessageApiClient(String baseUrl, String gameId) {
        // For baseUrl "base" and gameId "g1" this gives "base/g1", so settings for user "u7" are
        // posted to "base/g1/users/u7/pushNotificationSettings".
        this.baseUrlWithGameId = String.format("%s/%s", baseUrl, gameId);
    }

    public void sendSettings(String platformUserId, PushNotificationSettings pushNotificationSettings, HttpPostCallback<Void> callback) {
        new HttpPostAsyncTask<>(pushNotificationSettings, callback, Void.class).execute(String.format("%s/users/%s/pushNotificationSettings", baseUrlWithGameId, platformUserId));
    }

    public void sendFeedback(String deliveryId, PushNotificationFeedback pushNotificationFeedback, HttpPostCallback<Void> callback) {
        new HttpPostAsyncTask<>(pushNotificationFeedback, callback, Void.class).execute(String.format("%s/pushnotification/deliveries/%s/feedback", baseUrlWithGameId, deliveryId));
    }

    /**
     * Gson writes these private fields directly, so each field name becomes a JSON key in the
     * request body.
     */
    public static class PushNotificationSettings {
        private String pushNotificationService = "FCM";
        private String password;
        private String deviceId;
        private String deviceToken;
        private boolean enabled;

        public PushNotificationSettings(String password, String deviceId, String deviceToken, boolean enabled) {
            this.password = password;
            this.deviceId = deviceId;
            this.deviceToken = deviceToken;
            this.enabled = enabled;
        }
    }

    public static class PushNotificationFeedback {
        private String action;
        private String deviceId;

        public PushNotificationFeedback(String action, String deviceId) {
            this.action = action;
            this.deviceId = deviceId;
        }
    }
}
