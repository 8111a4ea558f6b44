/*
 * Capability that takes the game user id and reports the platform user to the consumer it was
 * given.
 */
package com.qualetra.sdk;

public interface IFlareSDKPlatformUserIdProviderPlugin {
    void setGameUserId(String gameUserId);

    void setPlatformUserConsumer(IFlareSDKPlatformUserConsumer consumer);
}
