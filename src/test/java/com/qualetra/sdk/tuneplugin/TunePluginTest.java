/*
 * Runs TunePlugin inside a started FlareSDK and checks it by reading what Tune and TuneActivity
 * log under the tag "Tune", one entry per call with its arguments. startWithActivity wires the
 * plugins, starts the SDK and takes one Activity through its lifecycle. Every test therefore
 * begins with init, the activity hooks and the deferred-deeplink setup already logged. The tests
 * cover three things: the session is held back until a platform user is set, event parameters map
 * to Tune fields or tags, and a deferred deeplink is turned into user attributes.
 */
package com.qualetra.sdk.tuneplugin;

import static com.qualetra.sdk.TestHost.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.qualetra.sdk.FlareSDK;
import com.qualetra.sdk.TestHost;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.tune.Tune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** TunePlugin seen through the Tune stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class TunePluginTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Set by each startWithActivity call, so the deeplink test can read the user attributes that
     * reach the host.
     */
    private TestHost.RecordingPlugin host;

    private FlareSDK startWithActivity(Map<String, Object> settings) {
        TestHost.setVersionName(application, "1.0");
        FlareSDK sdk = new FlareSDK(application, false);
        host = new TestHost.RecordingPlugin(application);
        sdk.addPlugin(new UserAttributesPlugin(application), config());
        sdk.addPlugin(new TunePlugin(application), settings);
        sdk.addPlugin(host, config());
        sdk.start();
        // setup() drives the activity through create, start and resume, which produces the
        // "onStart Activity" and "onResume Activity" entries; a plain Activity's simple name is
        // "Activity".
        Robolectric.buildActivity(Activity.class).setup();
        return sdk;
    }

    private static List<String> tuneLog() {
        // ShadowLog keeps every Log call in order, so this is the full call history of Tune and
        // TuneActivity since the test began.
        return ShadowLog.getLogsForTag("Tune").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void theSessionWaitsForThePlatformUserAndEarlierEventsAreDropped() {
        FlareSDK sdk = startWithActivity(config("advertiserId", "a1", "conversionKey", "k1", "packageName", "com.example.game"));
        // Neither this event nor the purchase below adds a log entry, since the assertion that
        // follows sees only the six startup entries.
        sdk.trackEvent("early", Map.of());
        sdk.trackPurchase(1.0, "EUR", "gems", 1);
        assertEquals(List.of("init a1 k1 true", "setPackageName com.example.game", "onStart Activity", "checkForDeferredDeeplink",
                "onResume Activity", "setReferralSources Activity"), tuneLog());

        sdk.setPlatformUser("p1", "secret");
        sdk.setPlatformUser("p1", "secret");
        // The first setPlatformUser logs setUserId and then measureSession. A repeat logs
        // setUserId again but no second session, which is why the log stops at 9 entries.
        assertEquals(List.of("setUserId p1", "measureSession", "setUserId p1"), tuneLog().subList(6, 9));
        assertEquals(9, tuneLog().size());
    }

    @Test
    public void eventKeysMapToTuneFieldsAndOthersToTags() {
        FlareSDK sdk = startWithActivity(config("advertiserId", "a1", "conversionKey", "k1"));
        sdk.setPlatformUser("p1", "secret");
        Map<String, Object> parameters = new LinkedHashMap<>();
        String[] keys = {"currencyCode", "refId", "contentType", "contentId", "searchString",
                "attribute1", "attribute2", "attribute3", "attribute4", "attribute5", "score"};
        for (String key : keys) {
            parameters.put(key, key + "Value");
        }
        // Revenue, rating and level come as strings or ints; the expected text shows revenue 4.5,
        // rating 3.0 as a double and level 7 as an int.
        parameters.put("revenue", "4.5");
        parameters.put("rating", 3);
        parameters.put("level", "7");
        parameters.put("quantity", 2);
        // Parsed as UTC to epoch milliseconds: 2024-01-01T00:00Z is 1704067200 s, plus one day, 3
        // h and 4 min 5 s gives 1704164645 s, logged as 1704164645000.
        parameters.put("date1", "2024-01-02T03:04:05.000Z");
        // "not a date" cannot be parsed, and the expected text goes straight from date1 to the
        // started tag, so date2 is dropped.
        parameters.put("date2", "not a date");
        // A date under a key with no Tune field becomes a date tag; 2024-01-03T00:00Z is
        // 1704240000000 ms.
        parameters.put("started", "2024-01-03T00:00:00.000Z");
        parameters.put("receiptData", "data");
        parameters.put("receiptSignature", "signature");
        sdk.trackEvent("won", parameters);
        sdk.trackPurchase(4.99, "EUR", "gems", 2);

        // trackPurchase logs the last entry, so the event from trackEvent is the one before it.
        String event = tuneLog().get(tuneLog().size() - 2);
        for (String key : keys) {
            // Every listed key except score maps to a Tune field and logs as key=value. score has
            // no field, so it appears as a string tag.
            assertTrue(event, event.contains((key.equals("score") ? "tag score" : key) + "=" + key + "Value"));
        }
        assertTrue(event, event.startsWith("measureEvent won {"));
        assertTrue(event, event.contains("revenue=4.5, rating=3.0, level=7, quantity=2, date1=1704164645000"
                + ", date tag started=1704240000000, receiptData=data, receiptSignature=signature}"));
        // The purchase becomes an event named purchase with its revenue, currency, quantity and a
        // single item carrying the product name.
        assertEquals("measureEvent purchase {revenue=4.99, currencyCode=EUR, items=[item gems], quantity=2}", tuneLog().get(tuneLog().size() - 1));
    }

    @Test
    public void withoutAPackageNameADeferredDeeplinkUpdatesTheUserAttributes() {
        startWithActivity(config("advertiserId", "a1", "conversionKey", "k1"));
        assertTrue(tuneLog().stream().noneMatch(message -> message.startsWith("setPackageName")));
        // Tune kept the listener passed to checkForDeferredDeeplink during startup, so the test
        // delivers a link through it directly.
        Tune.getInstance().getDeeplinkListener().didReceiveDeeplink("myapp://open?userattr[level]=5");
        // The userattr[level] query parameter reaches the recording host as the attribute level
        // with the string value "5".
        assertEquals("5", host.userAttributes.get("level"));
    }
}
