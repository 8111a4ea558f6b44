/*
 * Source of user attributes that FlareSDK hands to every plugin; updates come in as maps or from a
 * deeplink, and set listeners receive attribute maps.
 */
package com.qualetra.sdk;

import android.net.Uri;

import java.util.Map;

public interface IFlareSDKUserAttributesProvider {
    void setListener(UserAttributesListener listener);

    void updateUserAttributes(Map<String, Object> userAttributes);

    void updateUserAttributesFromDeeplink(Uri deeplink);

    interface UserAttributesListener {
        void callback(Map<String, Object> userAttributes);
    }
}
