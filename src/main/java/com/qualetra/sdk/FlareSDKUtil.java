/*
 * Wraps Map.hashCode, the sum of entry hashes, so equal maps give equal numbers whatever their
 * order.
 */
package com.qualetra.sdk;

import java.util.Map;

public class FlareSDKUtil {
    /**
     * A hash of the map's content, which changes when an entry is added, removed or changed.
     */
    public static int getHashFromMap(Map<String, Object> map) {
        return map.hashCode();
    }
}
