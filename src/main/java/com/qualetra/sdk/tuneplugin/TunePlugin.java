/*
 * Bridges the SDK plugin lifecycle to the Tune attribution library: it measures sessions, custom
 * events and purchases, and feeds deferred deeplink parameters back as user attributes. initialize
 * only reads and checks options. Tune itself is started in onActivityCreated, which sets
 * isInitialized, and every later Tune call is gated on that flag. Session measurement also waits
 * for setPlatformUser: a resume before the user is known sets trackAppLaunchPending, and
 * setPlatformUser then measures that session once. Events and purchases are dropped without notice
 * until both flags are set.
 */
package com.qualetra.sdk.tuneplugin;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.qualetra.sdk.FlareSDKDeeplinkParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.tune.Tune;
import com.tune.TuneDeeplinkListener;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.ma.application.TuneActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TunePlugin extends FlareSDKPlugin implements IFlareSDKEventPlugin, IFlareSDKPurchasePlugin {
    private static final String LOG_TAG = "TunePlugin";
    private static final String userAttributesPatternKey = "userAttributesPattern";
    private String advertiserId;
    private String conversionKey;
    private String packageName;
    private String userAttributesPattern;
    /**
     * Set only in onActivityCreated, so nothing reaches Tune before the first activity is created.
     */
    private boolean isInitialized;
    /**
     * Set once setPlatformUser runs after Tune is started. Session, event and purchase measurement
     * all require it.
     */
    private boolean userInitialized;
    /**
     * Records a resume that happened before the user was known, so that setPlatformUser can
     * measure that session exactly once.
     */
    private boolean trackAppLaunchPending;
    private boolean debugLoggingEnabled;
    /**
     * The trailing Z is matched literally, and values are read in UTC. SimpleDateFormat keeps parse
     * state, so this shared instance must not be used by two threads at once.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        // Runs once when the class loads, before any thread can use the shared formatter.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * The deeplink listener calls this without checking for null, so it has to be set before a
     * deferred deeplink arrives.
     */
    private IFlareSDKUserAttributesProvider userAttributesProvider;

    public TunePlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> options, boolean isStagingEnvironment) {
        // Logs only if setDebugLogging was called before initialize.
        if(debugLoggingEnabled) {
            Log.d(LOG_TAG, "initialize");
        }
        advertiserId = (String)options.get("advertiserId");
        conversionKey = (String)options.get("conversionKey");
        packageName = (String)options.get("packageName");
        userAttributesPattern = (String)options.get(userAttributesPatternKey);

        if (userAttributesPattern == null || userAttributesPattern.isEmpty()) {
            // The default captures a name and a value, for example "userattr[level]=12" yields
            // "level" and "12". Only letters, digits, underscore, dot and hyphen can match inside
            // each part.
            userAttributesPattern = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";
        }

        if (advertiserId == null || "".equals(advertiserId) || conversionKey == null || "".equals(conversionKey)) {
            Log.w( LOG_TAG, "advertiserId or conversionKey missing, aborting.");
            return false;
        }

        return true;
    }

    @Override
    public void setDebugLogging(boolean debugLoggingEnabled) {
        this.debugLoggingEnabled = debugLoggingEnabled;
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
        // Before Tune is started the call is ignored and the user stays unset, so it has to be
        // called again after onActivityCreated.
        if (isInitialized) {
            Tune.getInstance().setUserId(platformUserId);
            userInitialized = true;
            if(trackAppLaunchPending) {
                trackAppLaunchPending = false;
                Tune.getInstance().measureSession();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        // Runs on every activity creation, not only the first, using the keys read in initialize.
        Tune.init(application, advertiserId, conversionKey, true);
        // Without a packageName option, Tune is left with its own package setting.
        if (packageName != null && !"".equals(packageName)) {
            Tune.getInstance().setPackageName(packageName);
        }
        isInitialized = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isInitialized) {
            TuneActivity.onStart(activity);
            // The check is started again on every activity start. Results arrive asynchronously
            // through the listener below.
            Tune.getInstance().checkForDeferredDeeplink(new TuneDeeplinkListener()
            {
                @Override
                public void didReceiveDeeplink(String deeplink_url)
                {
                    if(debugLoggingEnabled) {
                        Log.d(LOG_TAG, "didReceiveDeeplink: " + deeplink_url);
                    }
                    // Null or empty links are ignored. Otherwise the parsed URI's attributes are
                    // passed to the provider.
                    if(deeplink_url != null && !deeplink_url.isEmpty()) {
                        Uri deeplinkUrl = Uri.parse(deeplink_url);
                        if (deeplinkUrl != null) {
                            userAttributesProvider.updateUserAttributes(FlareSDKDeeplinkParser.getInstance().extractUserAttributesFromDeeplink(deeplinkUrl));
                        }
                    }
                }

                @Override
                public void didFailDeeplink(String error)
                {
                    Log.w(LOG_TAG, error);

                }
            });

        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isInitialized) {
            TuneActivity.onResume(activity);

            // Reads referral information from the resumed activity before the session is measured.
            Tune.getInstance().setReferralSources(activity);

            // Sessions are not measured until a user id is known. The pending flag hands this
            // resume over to setPlatformUser.
            if(!userInitialized) {
                trackAppLaunchPending = true;
            }
            else {
                Tune.getInstance().measureSession();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isInitialized) {
            TuneActivity.onStop(activity);
        }
    }


    @Override
    public void trackEvent(String type, Map<String,Object> eventProperties) {
        // Events sent before Tune is started or before the user is set are dropped, not queued.
        if (isInitialized && userInitialized) {
            TuneEvent event = new TuneEvent(type);

            // Known keys map to typed Tune fields, and any other key becomes a tag. Numeric fields
            // use parseDouble or parseInt on the value's string form, so "revenue" set to "abc"
            // throws NumberFormatException out of this method and no event is measured.
            if (eventProperties != null) {
                for (Map.Entry<String, Object>kv : eventProperties.entrySet()) {
                    if ("revenue".equals(kv.getKey())) {
                        event.withRevenue(Double.parseDouble( String.valueOf(kv.getValue()) ) );
                    }
                    else if ("currencyCode".equals(kv.getKey())) {
                        event.withCurrencyCode(String.valueOf(kv.getValue()));
                    }
                    else if ("refId".equals(kv.getKey())) {
                        event.withAdvertiserRefId(String.valueOf(kv.getValue()));
                    }
                    else if ( ("receiptData".equals(kv.getKey()) && eventProperties.containsKey("receiptSignature")) ||
                            ("receiptSignature".equals(kv.getKey()) && eventProperties.containsKey("receiptData"))) {
                        event.withReceipt(String.valueOf(eventProperties.get("receiptData")), String.valueOf(eventProperties.get("receiptSignature")));
                    }
                    else if ("contentType".equals(kv.getKey())) {
                        event.withContentType(String.valueOf(kv.getValue()));
                    }
                    else if ("contentId".equals(kv.getKey())) {
                        event.withContentId(String.valueOf(kv.getValue()));
                    }
                    else if ("searchString".equals(kv.getKey())) {
                        event.withSearchString(String.valueOf(kv.getValue()));
                    }
                    else if ("rating".equals(kv.getKey())) {
                        event.withRating(Double.parseDouble( String.valueOf(kv.getValue()) ) );
                    }
                    else if ("level".equals(kv.getKey())) {
                        event.withLevel( Integer.parseInt( String.valueOf(kv.getValue()) ) );
                    }
                    else if ("quantity".equals(kv.getKey())) {
                        event.withQuantity(Integer.parseInt( String.valueOf(kv.getValue()) ) );
                    }
                    else if ("date1".equals(kv.getKey())) {
                        // A date that does not parse is logged and skipped, and the rest of the
                        // event is still sent.
                        try {
                            event.withDate1(DATE_FORMAT.parse(String.valueOf(kv.getValue())));
                        }
                        catch (ParseException e) {
                            Log.w(LOG_TAG, e);
                        }
                    }
                    else if ("date2".equals(kv.getKey())) {
                        try {
                            event.withDate2(DATE_FORMAT.parse(String.valueOf(kv.getValue())));
                        }
                        catch (ParseException e) {
                            Log.w(LOG_TAG, e);
                        }
                    }
                    else if ("attribute1".equals(kv.getKey())) {
                        event.withAttribute1(String.valueOf(kv.getValue()));
                    }
                    else if ("attribute2".equals(kv.getKey())) {
                        event.withAttribute2(String.valueOf(kv.getValue()));
                    }
                    else if ("attribute3".equals(kv.getKey())) {
                        event.withAttribute3(String.valueOf(kv.getValue()));
                    }
                    else if ("attribute4".equals(kv.getKey())) {
                        event.withAttribute4(String.valueOf(kv.getValue()));
                    }
                    else if ("attribute5".equals(kv.getKey())) {
                        event.withAttribute5(String.valueOf(kv.getValue()));
                    }
                    else { // tracking as tag, try to set String as either date or String
                        try {
                            event.withTagAsDate(kv.getKey(), DATE_FORMAT.parse(String.valueOf(kv.getValue())));
                        }
                        catch (ParseException e) {
                            event.withTagAsString(kv.getKey(), String.valueOf(kv.getValue()));
                        }
                    }
                }
            }

            Tune.getInstance().measureEvent(event);
        }
    }

    @Override
    public void trackPurchase(double price, String currencyCode, String contentId, int quantity) {
        if(isInitialized && userInitialized) {
            List<TuneEventItem> items = new ArrayList<>();
            items.add(new TuneEventItem(contentId));

            TuneEvent event = new TuneEvent("purchase")
                    .withRevenue(price)
                    .withCurrencyCode(currencyCode)
                    .withEventItems(items)
                    .withQuantity(quantity);

            Tune.getInstance().measureEvent(event);
        }
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        // Receives the target for attributes extracted from deferred deeplinks in
        // onActivityStarted.
        this.userAttributesProvider = userAttributesProvider;
    }

}
