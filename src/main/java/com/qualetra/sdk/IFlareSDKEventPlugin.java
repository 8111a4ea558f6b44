/*
 * Capability that FlareSDK routes trackEvent to; a plugin opts in by implementing it.
 */
package com.qualetra.sdk;

import java.util.Map;

public interface IFlareSDKEventPlugin {
    void trackEvent(String name, Map<String, Object> parameters);
}
