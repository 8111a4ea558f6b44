/*
 * Lets tests play the host app: they set the versionName that plugins read, build settings maps
 * inline, join a recording plugin to FlareSDK and poll for results. Answers come back on other
 * threads while the main looper still has to run, so await does both, and fields written from
 * those threads are volatile so the polling test thread sees them.
 */
package com.qualetra.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.qualetra.sdk.restclient.HttpPostCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host app's part in the tests: its versionName, settings maps, and waiting for the gateway's
 * answers, which arrive on AsyncTask threads.
 */
public class TestHost {
    public static void setVersionName(Application application, String versionName) {
        // Changes Robolectric's package info in place, so it has to run before a plugin reads the
        // version.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionName = versionName;
    }

    public static Map<String, Object> config(Object... keysAndValues) {
        Map<String, Object> config = new HashMap<>();
        // Keys and values alternate, e.g. config("a", 1, "b", 2) gives {a=1, b=2}; an odd count
        // throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    /** Runs the main looper's due tasks until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so one that already holds returns at once without
        // running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // idle runs only tasks that are already due and does not move the clock, so delayed
            // retries or batches still need idleFor.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post their answers.
            Thread.sleep(10);
        }
    }

    /** A plugin of the host's own that records what FlareSDK hands it. */
    public static class RecordingPlugin extends FlareSDKPlugin implements IFlareSDKEventPlugin {
        /**
         * volatile because setPlatformUser can arrive from another thread while await reads it;
         * tests reset it to null to wait for the next sign-in.
         */
        public volatile String platformUserId;
        public final List<String> events = new ArrayList<>();
        public final Map<String, Object> userAttributes = new HashMap<>();

        public RecordingPlugin(Application application) {
            super(application);
        }

        @Override
        public boolean initialize(Map<String, Object> config, boolean stagingEnvironment) {
            return !config.containsKey("refuse");
        }

        @Override
        public void setPlatformUser(String platformUserId, String password) {
            this.platformUserId = platformUserId;
        }

        @Override
        public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
            // Registers putAll as the listener, so the provider's maps pile up in userAttributes,
            // later values overwriting earlier ones.
            provider.setListener(userAttributes::putAll);
        }

        @Override
        public void trackEvent(String name, Map<String, Object> parameters) {
            events.add(name);
        }
    }

    /** Keeps what a gateway call answered. */
    public static class Answer<T> implements HttpPostCallback<T> {
        public volatile Integer status;
        public volatile T result;
        public volatile Throwable failure;

        @Override
        public void onResponse(int statusCode, T result) {
            // result is written before status, so a poll that sees a non-null status also sees the
            // result.
            this.result = result;
            this.status = statusCode;
        }

        @Override
        public void onFailure(Throwable t) {
            failure = t;
        }
    }
}
