package com.qualetra.sdk;

import static com.qualetra.sdk.TestHost.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;
import com.qualetra.sdk.tuneplugin.TunePlugin;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlareSDKTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void startKeepsPluginsWithValidSettingsAndJoinsThem() {
        TestHost.setVersionName(application, "1.0");
        FlareSDK sdk = new FlareSDK(application, true);
        assertFalse(sdk.addPlugin(new AppsFlyerPlugin(application), config()));
        assertTrue(sdk.addPlugin(new UserAttributesPlugin(application), config()));
        assertTrue(sdk.addPlugin(new TunePlugin(application), config("advertiserId", "a1", "conversionKey", "k1")));
        sdk.start();
    }
}
