/*
 * Builds and posts each gateway request. Every method makes a body, picks a path under the base
 * path and starts a new HttpPostAsyncTask with the body, the caller's HttpPostCallback and the
 * result class. The answer arrives later through that callback; register and login give
 * UserCredentials, the other calls Void. The client keeps no state beyond the base path, but the
 * user paths need a platformUserId that an earlier register or login returned.
 */
package com.qualetra.sdk.incubationplugin;

import com.qualetra.sdk.restclient.HttpPostAsyncTask;
import com.qualetra.sdk.restclient.HttpPostCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncubationGatewayClient {
    private String baseUrlWithGameId = "";

    public IncubationGatewayClient(String baseUrl, String gameId) {
        // E.g. base and game1 give base/game1, and register then posts to
        // base/game1/users/register; a baseUrl that ends in a slash gives a double slash.
        this.baseUrlWithGameId = String.format("%s/%s", baseUrl, gameId);
    }

    public void register(String appVersion, HttpPostCallback<UserCredentials> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("appVersion", appVersion);
        new HttpPostAsyncTask<>(body, callback, UserCredentials.class).execute(String.format("%s/users/register", baseUrlWithGameId));
    }

    public void login(UserCredentials.User user, String appVersion, HttpPostCallback<UserCredentials> callback) {
        Map<String, Object> body = new HashMap<>();
        // login sends the user that an earlier register or login returned, together with the
        // current appVersion.
        body.put("platformUserId", user.getPlatformUserId());
        body.put("password", user.getPassword());
        body.put("appVersion", appVersion);
        new HttpPostAsyncTask<>(body, callback, UserCredentials.class).execute(String.format("%s/users/login", baseUrlWithGameId));
    }

    public void sendEvents(List<TrackingEvent> events, HttpPostCallback<Void> callback) {
        // The list itself is the body, so one request carries the whole array of events.
        new HttpPostAsyncTask<>(events, callback, Void.class).execute(String.format("%s/events", baseUrlWithGameId));
    }

    public void sendUserAttributes(String platformUserId, List<UserAttributeUpdate> userAttributeUpdates, HttpPostCallback<Void> callback) {
        // The user is named in the path, e.g. base/game1/users/p1/attributes, and the body is the
        // list of key-value updates.
        new HttpPostAsyncTask<>(userAttributeUpdates, callback, Void.class).execute(String.format("%s/users/%s/attributes", baseUrlWithGameId, platformUserId));
    }

    public void validateReceipt(String platformUserId, String gameUserId, String productId, String isoCurrencyCode, String receipt, String signature, HttpPostCallback<Void> callback) {
        Map<String, Object> body = new HashMap<>();
        // gameUserId travels in the body while the platform user is in the path, so each receipt
        // names both ids.
        body.put("gameUserId", gameUserId);
        body.put("productId", productId);
        body.put("isoCurrencyCode", isoCurrencyCode);
        body.put("receipt", receipt);
        body.put("signature", signature);
        new HttpPostAsyncTask<>(body, callback, Void.class).execute(String.format("%s/users/%s/receipts", baseUrlWithGameId, platformUserId));
    }

    /**
     * Sent by its field names, e.g. as {"key":"level","value":7}.
     */
    public static class UserAttributeUpdate {
        private String key;
        private Object value;

        public UserAttributeUpdate(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
