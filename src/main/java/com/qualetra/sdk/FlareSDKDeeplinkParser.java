/*
 * Offers one shared parser that URL-decodes a whole deeplink and collects every
 * userattr[key]=value pair in it into a map of strings.
 */
package com.qualetra.sdk;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads user attributes such as userattr[level]=5 out of a deeplink.
 */
public class FlareSDKDeeplinkParser {
    private static final FlareSDKDeeplinkParser INSTANCE = new FlareSDKDeeplinkParser();
    /**
     * Keys and values may hold only letters, digits, underscore, dot and hyphen, and either may be
     * empty; a value ends at the first other character, such as & or #.
     */
    private static final Pattern USER_ATTRIBUTES_PATTERN = Pattern.compile("userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)");

    public static FlareSDKDeeplinkParser getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> extractUserAttributesFromDeeplink(Uri deeplink) {
        Map<String, Object> userAttributes = new HashMap<>();
        // Decoding first lets an encoded userattr%5Bkey%5D match too.
        Matcher matcher = USER_ATTRIBUTES_PATTERN.matcher(Uri.decode(deeplink.toString()));
        while (matcher.find()) {
            // A repeated key keeps its last value, e.g. userattr[a]=1&userattr[a]=2 gives a=2.
            userAttributes.put(matcher.group(1), matcher.group(2));
        }
        return userAttributes;
    }
}
