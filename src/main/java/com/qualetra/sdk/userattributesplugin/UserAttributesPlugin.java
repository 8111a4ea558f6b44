/*
 * Collects device and app attributes into one map, merges later updates into it, and passes each
 * update to a listener if one is set. initialize must succeed first, since it reads the version
 * name that postInitialization stores. postInitialization builds the defaults, including hardware
 * data read from /proc and the UTC offset, and sends them through updateUserAttributes, the same
 * path that caller and deeplink updates take. hasNewTrackingUserAttributes compares the map's
 * current hash with the one saved by the last getTrackingUserAttributes call.
 */
package com.qualetra.sdk.userattributesplugin;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.qualetra.sdk.FlareSDKDeeplinkParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;

import java.io.DataInputStream;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UserAttributesPlugin extends FlareSDKPlugin implements IFlareSDKUserAttributesProvider {
    private static final String LOG_TAG = "UserAttributesPlugin";

    public UserAttributesPlugin(Application application) {
        super(application);
    }

    /**
     * Later values for an existing key replace earlier ones, and no key is ever removed.
     */
    private Map<String, Object> userAttributes = new HashMap<>();
    /**
     * Hash saved at the last getTrackingUserAttributes call; it stays 0 until that first call.
     */
    private int userAttributesHash;
    private IFlareSDKUserAttributesProvider.UserAttributesListener listener;

    private String appVersion;

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        boolean initialized = false;

        try {
            appVersion = getApplication().getPackageManager().getPackageInfo(getApplication().getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "cannot determine appVersion from application context");
        }

        // A missing package and an empty version name both make initialize return false.
        if (appVersion == null || "".equals(appVersion)) {
            Log.w(LOG_TAG, "config param \"appVersion\" could not be determined");
        } else {
            initialized = true;
        }

        return initialized;
    }

    public void postInitialization() {
        Map<String, Object> defaultUserAttributes = new HashMap<>();

        defaultUserAttributes.put("push_notifications_enabled", true);
        // This is null if initialize could not read the version name.
        defaultUserAttributes.put("client_version", appVersion);
        defaultUserAttributes.put("install_source", getApplication().getPackageManager().getInstallerPackageName(getApplication().getPackageName()));
        defaultUserAttributes.put("device_model", Build.MODEL);
        defaultUserAttributes.put("device_platform", "Android");
        defaultUserAttributes.put("device_architecture", Build.CPU_ABI);
        defaultUserAttributes.put("device_platform_version", Build.VERSION.RELEASE);
        defaultUserAttributes.put("utc_offset", getUtcOffsetInMinutes());

        enrichHardwareInfo(defaultUserAttributes);

        // The defaults reach the listener only if setListener was called before this.
        updateUserAttributes(defaultUserAttributes);
    }

    @Override
    public void setListener(UserAttributesListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateUserAttributes(Map<String, Object> updatedUserAttributes) {
        userAttributes.putAll(updatedUserAttributes);

        if (listener != null) {
            // The listener receives only the keys in this update, not the merged map.
            listener.callback(updatedUserAttributes);
        }
    }

    @Override
    public void updateUserAttributesFromDeeplink(Uri deeplink) {
        Map<String, Object> userAttributes = FlareSDKDeeplinkParser.getInstance().extractUserAttributesFromDeeplink(deeplink);

        // A null or empty result skips the update, so the listener is not called.
        if (userAttributes != null && userAttributes.size() > 0) {
            updateUserAttributes(userAttributes);
        }
    }

    public boolean hasNewTrackingUserAttributes() {
        // Any change to the map's hash since the last hand-out makes this return true.
        return FlareSDKUtil.getHashFromMap(userAttributes) != userAttributesHash;
    }

    public Map<String, Object> getTrackingUserAttributes() {
        // The hash is saved on hand-out, so the next hasNewTrackingUserAttributes returns false
        // until the map changes; the map returned is the live field.
        userAttributesHash = FlareSDKUtil.getHashFromMap(userAttributes);
        return userAttributes;
    }

    private void enrichHardwareInfo(Map<String, Object> userAttributes) {
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process;
            String line;

            process = runtime.exec("cat /proc/cpuinfo");

            DataInputStream cpuInfoStream = new DataInputStream(process.getInputStream());

            // Each core has its own "processor" entry.
            int cpuCores = 0;
            while ((line = cpuInfoStream.readLine()) != null) {
                if (line.startsWith("processor")) {
                    cpuCores++;
                }
            }
            userAttributes.put("device_cpu_cores", cpuCores);
            process.destroy();

            process = runtime.exec("cat /proc/meminfo");
            DataInputStream memInfoStream = new DataInputStream(process.getInputStream());

            while ((line = memInfoStream.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // For example, "MemTotal:  3872096 kB" loses its label, spaces and unit, which
                    // leaves 3872096.
                    userAttributes.put("device_memory_kb", Integer.valueOf(line.replace("MemTotal:", "").replaceAll(" ", "").replace("kB", "")));
                    break;
                }
            }
            process.destroy();

        } catch (Exception e) {
            Log.w(LOG_TAG, "exception while parsing hardware info", e);
        }
    }

    private long getUtcOffsetInMinutes() {
        GregorianCalendar calendar = new GregorianCalendar();

        // The raw offset leaves out daylight saving, so a +5:30 zone gives 19800000 ms, which is
        // 330 minutes.
        int offset = calendar.getTimeZone().getRawOffset();

        return TimeUnit.MINUTES.convert(offset, TimeUnit.MILLISECONDS);
    }
}
