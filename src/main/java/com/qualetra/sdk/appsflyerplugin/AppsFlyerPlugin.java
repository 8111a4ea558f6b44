/*
 * Bridges host SDK lifecycle calls, events and purchases to the AppsFlyer library, and turns
 * AppsFlyer attribution data into user attributes. Reporting to AppsFlyer waits until
 * setPlatformUser supplies a customer id: before that, activity creation only records a pending
 * launch, and trackEvent and trackPurchase drop their calls. Attribution callbacks come through
 * the conversion listener that onActivityCreated registers and onActivityDestroyed removes once no
 * created activities remain. Deep link values in the callback data become attributes; app-open
 * attribution caches them in storage, install conversion merges the cache back in, and the result
 * goes to the user attributes provider.
 */
package com.qualetra.sdk.appsflyerplugin;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.qualetra.sdk.FlareSDKDeeplinkParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerPlugin extends FlareSDKPlugin implements IFlareSDKEventPlugin, IFlareSDKPurchasePlugin, AppsFlyerConversionListener {
    private static final String LOG_TAG = "AppsFlyerPlugin";
    private static final String userAttributesPatternKey = "userAttributesPattern";
    private static final String KEY_CACHED_USER_ATTRIBUTES = "cachedUserAttributes";

    private String devKey;
    private IFlareSDKUserAttributesProvider userAttributesProvider;
    private String userAttributesPattern;

    private boolean debugLoggingEnabled;

    /**
     * Set once by the first non-empty user id and never reset; gates every AppsFlyer tracking call
     * in this class.
     */
    private boolean userInitialized;
    private boolean trackAppLaunchPending;
    /**
     * Holds only the most recently created activity until the deferred launch is sent, then is
     * cleared.
     */
    private Activity trackAppLaunchActivity;
    /**
     * Count of created minus destroyed activities; deciding when to unregister the conversion
     * listener depends on it.
     */
    private int createdActivities;

    public AppsFlyerPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(final Map<String, Object> config, boolean stagingEnvironment) {
        // The cast requires a String value; any other type throws ClassCastException here.
        devKey = (String)config.get("devKey");
        userAttributesPattern = (String)config.get(userAttributesPatternKey);
        if (userAttributesPattern == null || userAttributesPattern.isEmpty()) {
            // Default pattern matches pairs such as userattr[level]=5, capturing "level" and "5";
            // keys and values allow letters, digits, underscore, dot and hyphen.
            userAttributesPattern = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";
        }

        boolean valid = true;
        if (devKey == null || "".equals(devKey)) {
            valid = false;
            Log.w(LOG_TAG, "devKey missing, aborting.");
        }

        // Only a missing or empty devKey fails; the pattern always ends up with a value.
        return valid;
    }

    @Override
    public void setDebugLogging(boolean enableLogging) {
        debugLoggingEnabled = enableLogging;
        AppsFlyerLib.getInstance().setDebugLog(enableLogging);
    }

    @Override
    public void setPlatformUser(String userId, String password) {
        // Only the first non-empty id takes effect; later calls are ignored and the password is
        // never used.
        if (!userInitialized) {
            if (userId != null && !userId.isEmpty()) {
                AppsFlyerLib.getInstance().setCustomerUserId(userId);
                userInitialized = true;
                // Flushes the launch deferred by onActivityCreated: startTracking, then
                // trackAppLaunch with the stored activity, before the login event below.
                if (trackAppLaunchPending) {
                    trackAppLaunchPending = false;
                    AppsFlyerLib.getInstance().startTracking(application, devKey);
                    AppsFlyerLib.getInstance().trackAppLaunch(trackAppLaunchActivity, devKey);
                    trackAppLaunchActivity = null;
                }
                // Sent once per plugin instance, right after the customer id is set.
                AppsFlyerLib.getInstance().trackEvent(application, "af_login", null);
            } else {
                Log.w(LOG_TAG, "ERROR setPlatformUserId: platformUserId is empty or null, aborting.");
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Registered on every activity creation and unregistered once the last of them is destroyed.
        createdActivities++;
        // Runs on every activity creation, paired with the count above; unregistration only
        // happens when the count returns to zero.
        AppsFlyerLib.getInstance().registerConversionListener(application, this);
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);

        /*
        * Debounce/queue app launch tracking if we don't have user data yet. Note that this *might* not reflect actual
        * app launch count properly, however this won't be much of a problem - as soon as a user is logged in, the
        * proper data will be sent always. */
        if (!userInitialized) {
            // Only the latest activity is kept, so two activities created before login yield a
            // single launch tracked with the second one.
            trackAppLaunchPending = true;
            trackAppLaunchActivity = activity;
        } else {
            AppsFlyerLib.getInstance().startTracking(application, devKey);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Pre-decrement makes the check see the new count; e.g. counts 2 to 1 keep the listener, 1
        // to 0 unregisters it, and the next creation registers again.
        if (--createdActivities == 0) {
            AppsFlyerLib.getInstance().unregisterConversionListener();
        }
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> parameters) {
        // Events before a customer id exists are dropped, not queued.
        if (userInitialized) {
            AppsFlyerLib.getInstance().trackEvent(application, eventName, parameters);
        }
    }

    @Override
    public void trackPurchase(double price, String isoCurrencyCode, String sku, int amount) {
        if (userInitialized) {
            Map<String, Object> map = new HashMap<String, Object>();
            // The double price becomes revenue and the int amount becomes quantity, sent as a
            // single af_purchase event.
            map.put("af_revenue", price);
            map.put("af_content_id", sku);
            map.put("af_currency", isoCurrencyCode);
            map.put("af_quantity", amount);

            AppsFlyerLib.getInstance().trackEvent(application, "af_purchase", map);
        }
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        // Install conversion does not write the cache; it merges previously cached attributes into
        // the fresh ones.
        processAppsFlyerConversionData(conversionData, false);
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        Log.w(LOG_TAG, errorMessage);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> conversionData) {
        // App-open attribution overwrites the cache with the attributes it extracted.
        processAppsFlyerConversionData(conversionData, true);
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Log.w(LOG_TAG, errorMessage);
    }

    /**
     * Parses every non-empty value of the conversion data as a Uri and collects the user
     * attributes the deeplink parser finds; with a null map nothing happens at all.
     */
    private void processAppsFlyerConversionData(Map<String, String> conversionData, boolean cacheData) {
        if (conversionData != null) {
            Map<String, Object> conversionUserAttributes = new HashMap<String, Object>();
            for (Map.Entry<String, String> entry : conversionData.entrySet()) {
                String deepLinkStringValue = entry.getValue();
                if (deepLinkStringValue != null && !deepLinkStringValue.isEmpty()) {
                    Uri deepLinkUri = Uri.parse(deepLinkStringValue);
                    if (deepLinkUri != null) {
                        Map<String, Object> deepLinkUserAttributes = FlareSDKDeeplinkParser.getInstance().extractUserAttributesFromDeeplink(deepLinkUri);
                        // Later entries overwrite earlier ones when two deep links yield the same
                        // attribute key.
                        conversionUserAttributes.putAll(deepLinkUserAttributes);
                    }
                }
            }

            if (cacheData) {
                if (debugLoggingEnabled) {
                    Log.d(LOG_TAG, "Caching user attributes.");
                }
                // Replaces any earlier cached map entirely, even with an empty one.
                storage.setCacheObjectForKey(KEY_CACHED_USER_ATTRIBUTES, conversionUserAttributes);
            } else {
                if (debugLoggingEnabled) {
                    Log.d(LOG_TAG, "Loading cached user attributes.");
                }
                // getRawType yields plain Map, so the stored map is read back untyped; it is
                // merged after the fresh data, so on a key clash the cached value wins, e.g. fresh
                // level=1 and cached level=3 give 3.
                Map<String, Object> cachedUserAttributes = (Map) storage.getCacheObjectForKey(KEY_CACHED_USER_ATTRIBUTES, new TypeToken<Map<String, Object>>(){}.getRawType());
                if (cachedUserAttributes != null) {
                    conversionUserAttributes.putAll(cachedUserAttributes);
                }
            }
            // Requires setUserAttributesProvider to have been called first; the map is passed even
            // when empty.
            userAttributesProvider.updateUserAttributes(conversionUserAttributes);
            if (debugLoggingEnabled) {
                Log.d(LOG_TAG, "processAppsFlyerConversionData, conversionData: " + conversionData.toString());
                Log.d(LOG_TAG, "processAppsFlyerConversionData, conversionUserAttributes: " + conversionUserAttributes.toString());
            }
        }
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        this.userAttributesProvider = userAttributesProvider;
    }
}
