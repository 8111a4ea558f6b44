/*
 * Starts FlareSDK with UserAttributesPlugin and a recording host plugin, then checks what reaches
 * the host. First come the device and app defaults the plugin publishes at start. Then come the
 * attributes taken from userattr[...] parameters of a deeplink. Last is the flag that says whether
 * tracking attributes changed since they were last read.
 */
package com.qualetra.sdk.userattributesplugin;

import static com.qualetra.sdk.TestHost.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Build;

import com.qualetra.sdk.FlareSDK;
import com.qualetra.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UserAttributesPluginTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsDeeplinksAndChangesReachTheListener() throws Exception {
        // Sets the version name read back as client_version below.
        TestHost.setVersionName(application, "3.0");
        FlareSDK sdk = new FlareSDK(application, false);
        UserAttributesPlugin userAttributes = new UserAttributesPlugin(application);
        TestHost.RecordingPlugin host = new TestHost.RecordingPlugin(application);
        sdk.addPlugin(userAttributes, config());
        sdk.addPlugin(host, config());
        sdk.start();

        assertEquals("3.0", host.userAttributes.get("client_version"));
        assertEquals("Android", host.userAttributes.get("device_platform"));
        assertEquals(Build.MODEL, host.userAttributes.get("device_model"));
        assertEquals(Build.CPU_ABI, host.userAttributes.get("device_architecture"));
        assertEquals(Build.VERSION.RELEASE, host.userAttributes.get("device_platform_version"));
        // The offset is in minutes from the raw, non-daylight offset in milliseconds; for example
        // 3600000 ms gives 60.
        assertEquals(TimeZone.getDefault().getRawOffset() / 60000L, host.userAttributes.get("utc_offset"));
        assertTrue(host.userAttributes.containsKey("install_source"));
        assertTrue((Integer) host.userAttributes.get("device_memory_kb") > 0);
        // Counts the "processor" lines in the test machine's /proc/cpuinfo, which the assertion
        // expects the plugin's core count to equal.
        long processors = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream().filter(line -> line.startsWith("processor")).count();
        assertEquals((int) processors, host.userAttributes.get("device_cpu_cores"));

        // Cleared so the next assertion sees only the attributes that the deeplink sets.
        host.userAttributes.clear();
        // Both the percent-encoded and the literal bracket forms are read as attributes, while
        // "other" has no userattr prefix and is ignored.
        userAttributes.updateUserAttributesFromDeeplink(Uri.parse("myapp://open?userattr%5Blevel%5D=5&userattr[source]=mail&other=1"));
        assertEquals(Map.of("level", "5", "source", "mail"), host.userAttributes);
        host.userAttributes.clear();
        userAttributes.updateUserAttributesFromDeeplink(Uri.parse("myapp://open?other=1"));
        // A link with no userattr parameters sends nothing to the host.
        assertTrue(host.userAttributes.isEmpty());

        // The deeplink updates set the flag. Reading the tracking attributes clears it, and a
        // later updateUserAttributes sets it again.
        assertTrue(userAttributes.hasNewTrackingUserAttributes());
        assertEquals("mail", userAttributes.getTrackingUserAttributes().get("source"));
        assertFalse(userAttributes.hasNewTrackingUserAttributes());
        userAttributes.updateUserAttributes(Map.of("source", "push"));
        assertTrue(userAttributes.hasNewTrackingUserAttributes());
    }
}
