/*
 * Checks that FlareSDK keeps a plugin only when it accepts its settings and that calls after start
 * reach only the kept ones. Each built-in plugin that lacks one required setting is refused, and a
 * RecordingPlugin refused through its own rule gets neither the event nor the platform user.
 */
package com.qualetra.sdk;

import static com.qualetra.sdk.TestHost.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;
import com.qualetra.sdk.incubationplugin.IncubationPlugin;
import com.qualetra.sdk.tuneplugin.TunePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlareSDKTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void pluginsMissingASettingAreLeftOutAndTheKeptOnesAreJoined() {
        TestHost.setVersionName(application, "1.0");
        FlareSDK sdk = new FlareSDK(application, true);
        // AppsFlyer without devKey, Tune with only advertiserId, and Incubation with only one of
        // its two keys are each refused.
        assertFalse(sdk.addPlugin(new AppsFlyerPlugin(application), config()));
        assertFalse(sdk.addPlugin(new TunePlugin(application), config("advertiserId", "a1")));
        assertFalse(sdk.addPlugin(new IncubationPlugin(application), config("gameId", "game1")));
        assertFalse(sdk.addPlugin(new IncubationPlugin(application), config("incubationGatewayUrl", "http://localhost")));
        TestHost.RecordingPlugin kept = new TestHost.RecordingPlugin(application);
        TestHost.RecordingPlugin leftOut = new TestHost.RecordingPlugin(application);
        assertTrue(sdk.addPlugin(kept, config()));
        // The refuse key makes RecordingPlugin's initialize return false.
        assertFalse(sdk.addPlugin(leftOut, config("refuse", true)));
        sdk.start();

        sdk.trackEvent("opened", Map.of());
        // Called directly, as a provider would call it; FlareSDK forwards it to every kept plugin.
        sdk.setPlatformUser("p1", "secret");
        assertEquals(List.of("opened"), kept.events);
        assertEquals("p1", kept.platformUserId);
        // leftOut was never kept, so it sees nothing, even though it implements
        // IFlareSDKEventPlugin.
        assertTrue(leftOut.events.isEmpty());
        assertNull(leftOut.platformUserId);
    }
}
