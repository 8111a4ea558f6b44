/*
 * Receives the platform user a provider signed in; FlareSDK implements it and forwards the user to
 * all plugins.
 */
package com.qualetra.sdk;

public interface IFlareSDKPlatformUserConsumer {
    void setPlatformUser(String platformUserId, String password);
}
