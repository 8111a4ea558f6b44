// Stand-in for the Tune SDK's activity hooks (see com.tune.Tune): each logs the activity it was given.
package com.tune.ma.application;

import android.app.Activity;
import android.util.Log;

public class TuneActivity {
    private static final String LOG_TAG = "Tune";

    public static void onStart(Activity activity) {
        Log.i(LOG_TAG, "onStart " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        Log.i(LOG_TAG, "onResume " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        Log.i(LOG_TAG, "onStop " + activity.getClass().getSimpleName());
    }
}
