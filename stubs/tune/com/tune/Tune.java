// Stand-in for the Tune SDK, which no registry here serves: it logs under the tag "Tune" what each
// call was given and keeps the deferred-deeplink listener for a test or the example to deliver a link.
package com.tune;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Tune {
    static final String LOG_TAG = "Tune";
    private static final Tune INSTANCE = new Tune();
    private TuneDeeplinkListener deeplinkListener;

    public static void init(Context context, String advertiserId, String conversionKey, boolean turnOnTMA) {
        Log.i(LOG_TAG, "init " + advertiserId + " " + conversionKey + " " + turnOnTMA);
    }

    public static Tune getInstance() {
        return INSTANCE;
    }

    public void setPackageName(String packageName) {
        Log.i(LOG_TAG, "setPackageName " + packageName);
    }

    public void setUserId(String userId) {
        Log.i(LOG_TAG, "setUserId " + userId);
    }

    public void setReferralSources(Activity activity) {
        Log.i(LOG_TAG, "setReferralSources " + activity.getClass().getSimpleName());
    }

    public void measureSession() {
        Log.i(LOG_TAG, "measureSession");
    }

    public void measureEvent(TuneEvent event) {
        Log.i(LOG_TAG, "measureEvent " + event);
    }

    /**
     * This only stores the listener and never calls it, unlike the Tune SDK, which looks up a
     * deferred deeplink and reports through didReceiveDeeplink or didFailDeeplink.
     */
    public void checkForDeferredDeeplink(TuneDeeplinkListener listener) {
        Log.i(LOG_TAG, "checkForDeferredDeeplink");
        deeplinkListener = listener;
    }

    public TuneDeeplinkListener getDeeplinkListener() {
        return deeplinkListener;
    }
}
