/*
 * Gives every plugin a no-op default for each hook FlareSDK calls, its own storage and a
 * foreground flag driven by activity callbacks. FlareSDK calls initialize first, then
 * setUserAttributesProvider, then registers the plugin for lifecycle callbacks, and calls
 * postInitialization last, so a subclass can rely on that order.
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

/**
 * Base of every FlareSDK plugin: FlareSDK initializes it with its config, joins it to the others
 * and registers it for the application's activity lifecycle.
 */
public abstract class FlareSDKPlugin implements Application.ActivityLifecycleCallbacks {
    protected Application application;
    protected FlareSDKStorage storage;
    /**
     * Set on every resume and cleared on every pause, so it follows the last of these callbacks
     * across all activities; when one activity opens another, the first pauses before the second
     * resumes, so the flag is false only between the two.
     */
    private boolean applicationInForeground;

    public FlareSDKPlugin(Application application) {
        this.application = application;
        // getClass() is the concrete subclass, so each plugin class gets its own preferences file,
        // and two instances of one class share it.
        this.storage = new FlareSDKStorage(application, getClass().getName());
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Reads the plugin's settings; only a plugin that returns true is kept by FlareSDK.
     */
    public abstract boolean initialize(Map<String, Object> config, boolean stagingEnvironment);

    public void setDebugLogging(boolean enableLogging) {
    }

    public void setPlatformUser(String platformUserId, String password) {
    }

    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
    }

    public void postInitialization() {
    }

    public boolean isApplicationInForeground() {
        return applicationInForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        applicationInForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        applicationInForeground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
