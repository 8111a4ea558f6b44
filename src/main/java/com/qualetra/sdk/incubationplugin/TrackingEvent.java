/*
 * Built for each tracked event and posted inside a list. With no getters, the field names are what
 * the gateway sees, e.g. eventAttributes carries eventName and parameters carries the caller's own
 * map.
 */
package com.qualetra.sdk.incubationplugin;

import java.util.Map;

/**
 * One event as the gateway takes it; Gson writes the field names as JSON keys.
 */
public class TrackingEvent {
    private String type;
    private String sessionId;
    private String appVersion;
    private Map<String, Object> eventAttributes;
    private Map<String, Object> parameters;

    public TrackingEvent(String type, String sessionId, String appVersion, Map<String, Object> eventAttributes, Map<String, Object> parameters) {
        this.type = type;
        this.sessionId = sessionId;
        this.appVersion = appVersion;
        this.eventAttributes = eventAttributes;
        this.parameters = parameters;
    }
}
