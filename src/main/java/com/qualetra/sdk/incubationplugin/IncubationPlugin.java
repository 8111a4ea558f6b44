/*
 * Links a game's own user id to a platform account on a gateway backend and uses that account to
 * send events, user attributes and purchase receipts. setGameUserId logs in with credentials
 * cached under the game user id, or registers and caches new ones; a success stores the session id
 * and hands platform id and password to the platform user consumer. setPlatformUser marks
 * authentication done, queues the game user id as an attribute and validates receipts held in
 * storage until then. Retries and attribute uploads run as delayed Handler messages keyed by task
 * type, and an activity resume logs in again when authentication is unfinished or the app was
 * paused over a minute.
 */
package com.qualetra.sdk.incubationplugin;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPlatformUserConsumer;
import com.qualetra.sdk.IFlareSDKPlatformUserIdProviderPlugin;
import com.qualetra.sdk.IFlareSDKReceiptValidationPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.restclient.HttpPostCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Syneo customer journey plugin for FlareSDK, handles events specific to the player's lifecycle.
 *
 *
 * This plugin manages its own state through platformUserIds and secrets.
 *
 * From local storage, we can retrieve a previously known UserCredentials belonging to the gameUserId set via
 * {@link #setGameUserId(String)} or if there is none saved locally, we register and gather a new set of
 * platformUserId & secret, which is then stored under that gameUserId.
 *
 * For each login, we'll get a new useful SessionId from Syneo, which is required for tracking events, so do not cache it!
 *
 */
public class IncubationPlugin extends FlareSDKPlugin implements IFlareSDKPlatformUserIdProviderPlugin, IFlareSDKReceiptValidationPlugin, IFlareSDKEventPlugin, Handler.Callback {
    private static final String LOG_TAG = "IncubationPlugin";
    private static final String GAME_USER_ID_PROPERTY_NAME = "gameUserId";
    private static final String RETRY_AUTHENTICATION_DELAY_SECONDS_KEY = "retryAuthenticationDelaySeconds";
    private static final String USER_ATTRIBUTE_UPDATE_DELAY_SECONDS_KEY = "userAttributeUpdateDelaySeconds";
    /**
     * One minute; a pause longer than this makes the next resume open a new session.
     */
    private static final long SESSION_THRESHOLD_MS = 60 * 1000;
    private static final String CACHED_RECEIPTS = "cachedReceipts";

    /**
     * How long to wait before retrying a platform login and add user attributes.
     */
    private long retryAuthenticationDelaySeconds = 10; // seconds
    /**
     * Both delays are in seconds and are multiplied by 1000 when posted to the Handler.
     */
    private long userAttributeUpdateDelaySeconds = 10; // seconds

    private IncubationGatewayClient client;
    private IFlareSDKPlatformUserConsumer platformUserIdConsumer;
    private boolean debugLogging;
    /**
     * Set only by setPlatformUser and cleared on a new-session resume; it gates receipt
     * validation, attribute uploads and retries.
     */
    private boolean platformAuthenticationDone = false;
    /**
     * Keeps login and register requests from overlapping; every response and failure path clears
     * it.
     */
    private boolean isPlatformAuthenticating = false;
    /**
     * Zero until the first pause, so before any pause isNewSession returns true.
     */
    private long lastSuspend;

    private String currentGameUserId;
    private String currentPlatformUserId;
    /**
     * Replaced on each successful login or register; trackEvent refuses to send without it.
     */
    private String currentSessionId;
    private String currentPassword;

    private String incubationGatewayUrl;
    private String gameId;
    private String appVersion;

    /**
     * Pending attributes, filled by the listener and setPlatformUser and emptied when the upload
     * job sends them; a repeated key keeps the latest value.
     */
    private Map<String, Object> userAttributeUpdates = new HashMap<String, Object>();

    /**
     * Each batch is merged and the upload job rescheduled, so bursts of updates are sent together.
     */
    private final IFlareSDKUserAttributesProvider.UserAttributesListener userAttributesListener = new IFlareSDKUserAttributesProvider.UserAttributesListener() {
        @Override
        public void callback(Map<String, Object> map) {
            userAttributeUpdates.putAll(map);
            scheduleUserAttributeUpdateJob();
        }
    };

    //----------------------------------------------------------------------------
    // Task scheduling
    //----------------------------------------------------------------------------


    /**
     * Task types used for handling the scheduled runnables via message queue.
     */
    private enum TaskType {
        AUTHENTICATION_RETRY,
        USER_ATTRIBUTE_UPDATE
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the plugin, so scheduled
     * tasks run in handleMessage on that thread.
     */
    private Handler updateRequestHandler = new Handler(this);


    public IncubationPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(final Map<String, Object> config, boolean stagingEnvironment) {
        gameId = (String)config.get("gameId");
        incubationGatewayUrl = (String)config.get("incubationGatewayUrl");

        try {
            // Reads the installed package's versionName; on failure appVersion stays null and the
            // check below makes initialize return false.
            this.appVersion = application.getApplicationContext()
                .getPackageManager()
                .getPackageInfo(application.getApplicationContext().getPackageName(), 0)
                .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "cannot determine appVersion from application context");
        }

        // Checks run in order gameId, gateway URL, app version, and the client is only created
        // when all pass, so the other methods rely on initialize having returned true.
        if (gameId == null || "".equals(gameId)) {
            Log.w(LOG_TAG, "config param \"gameId\" missing or invalid");
            return false;
        }

        if (incubationGatewayUrl == null || "".equals(incubationGatewayUrl)) {
            Log.w(LOG_TAG, "config param \"incubationGatewayUrl\" missing or invalid");
            return false;
        }

        if (appVersion == null || "".equals(appVersion)) {
            Log.w(LOG_TAG, "config param \"appVersion\" could not be determined");
            return false;
        }

        // Config values override the defaults only when present.
        retryAuthenticationDelaySeconds = getFromConfigOrDefault(config, RETRY_AUTHENTICATION_DELAY_SECONDS_KEY, retryAuthenticationDelaySeconds);
        userAttributeUpdateDelaySeconds = getFromConfigOrDefault(config, USER_ATTRIBUTE_UPDATE_DELAY_SECONDS_KEY, userAttributeUpdateDelaySeconds);
        client = new IncubationGatewayClient(incubationGatewayUrl, gameId);

        return true;
    }

    /**
     * Syneo plugin implementation, try to authenticate the user at the Syneo backend using the appVersion from the
     * application context.
     */
    @Override
    public void setGameUserId(final String gameUserId) {
        if (gameUserId == null || "".equals(gameUserId)) {
            throw new IllegalArgumentException("gameUserId cannot be null or empty");
        }

        // A call during an ongoing request is dropped entirely, even with a different id, so
        // currentGameUserId is not updated.
        if (isPlatformAuthenticating) {
            DebugLog("don't authenticate again, authentication is ongoing...");
            return;
        }

        currentGameUserId = gameUserId;
        DebugLog("setGameUserId " + currentGameUserId);

        // Cancels a pending retry because this call makes an attempt now.
        stopTask(TaskType.AUTHENTICATION_RETRY);

        // Credentials are stored per game user id, so each game user keeps its own platform
        // account.
        UserCredentials credentials = storage.getCacheObjectForKey(currentGameUserId, UserCredentials.class);

        if (credentials != null) {
            DebugLog("Found credentials, logging in...");
            isPlatformAuthenticating = true;
            // Login sends only the cached user part; the response supplies a fresh session id, and
            // the cache is not rewritten.
            client.login(credentials.getUser(), appVersion, new HttpPostCallback<UserCredentials>() {
                @Override
                public void onResponse(int status, final UserCredentials credentials) {
                    DebugLog("login response: " + credentials);
                    isPlatformAuthenticating = false;
                    if (credentials == null) {
                        // Integer division picks the status class: 404 gives 4 and aborts without
                        // retry, while 503 gives 5, or 200 with no body gives 2, and both schedule
                        // a retry.
                        if (status / 100 == 4) {
                            Log.e(LOG_TAG, "HTTP client error " + status + ", aborting platform login!");
                        } else {
                            Log.w(LOG_TAG, "didn't receive credentials, scheduling retry.");
                            scheduleRetryAuthentication();
                        }
                    } else {
                        UserCredentials.User user = credentials.getUser();
                        currentSessionId = credentials.getSessionId();
                        platformUserIdConsumer.setPlatformUser(user.getPlatformUserId(), user.getPassword());
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    Log.w(LOG_TAG, "Something wrong when trying to login", t);
                    isPlatformAuthenticating = false;
                    scheduleRetryAuthentication();
                }
            });
        } else {
            DebugLog("Couldn't find credentials, registering...");
            isPlatformAuthenticating = true;
            client.register(appVersion, new HttpPostCallback<UserCredentials>() {
                @Override
                public void onResponse(int status, final UserCredentials credentials) {
                    DebugLog("register response: " + credentials);
                    isPlatformAuthenticating = false;
                    if (credentials == null) {
                        if (status / 100 == 4) {
                            Log.e(LOG_TAG, "HTTP client error " + status + ", aborting platform registration!");
                        } else {
                            Log.w(LOG_TAG, "didn't receive credentials, scheduling retry.");
                            scheduleRetryAuthentication();
                        }
                    } else {
                        DebugLog("PlatformUserId " + credentials.getUser().getPlatformUserId());
                        // Caches under the gameUserId this call received, so the next
                        // setGameUserId for that id takes the login path.
                        storage.setCacheObjectForKey(gameUserId, credentials);
                        currentSessionId = credentials.getSessionId();
                        platformUserIdConsumer.setPlatformUser(credentials.getUser().getPlatformUserId(), credentials.getUser().getPassword());
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    Log.w(LOG_TAG, "Something wrong when trying to register", t);
                    isPlatformAuthenticating = false;
                    scheduleRetryAuthentication();
                }
            });
        }
    }

    /**
     * Cannot send events without an active session ID, which is fetched in call to setGameUserId(String).
     */
    @Override
    public void trackEvent(String name, Map<String, Object> parameters) {
        if (currentSessionId == null) {
            Log.w(LOG_TAG, "cannot track event " + name + ", no sessionId available");
            return;
        }

        // The event name goes into the attributes map, while caller parameters travel separately;
        // each call sends a one-element list, and failures are only logged.
        Map<String, Object> eventAttributes = new HashMap<String, Object>();
        eventAttributes.put("eventName", name);

        TrackingEvent event = new TrackingEvent("EVENT", currentSessionId, appVersion, eventAttributes, parameters);

        List<TrackingEvent> events = new ArrayList<TrackingEvent>();
        events.add(event);

        client.sendEvents(events, new HttpPostCallback<Void>() {
            @Override
            public void onResponse(int statusCode, Void nothing) {
                DebugLog("trackEvent onResponse, status: " + statusCode);
            }

            @Override
            public void onFailure(final Throwable t) {
                Log.w(LOG_TAG, "trackEvent failure:", t);
            }
        });
    }

    /**
     * Validate the receipt either directly or store for later processing when the platform authentication is not yet finished.
     */
    @Override
    public void validateReceipt(String productId, String isoCurrencyCode, String base64Receipt, String base64Signature) {
        DebugLog("validateReceipt");
        // Before authentication the receipt is appended to the stored list instead of being sent;
        // validatePendingReceipts replays it later.
        if(!platformAuthenticationDone) {
            List<CachedReceipt> receipts = storage.getCacheObjectForKey(CACHED_RECEIPTS, List.class);
            if(receipts == null) {
                receipts = new ArrayList<CachedReceipt>();
            }
            receipts.add(new CachedReceipt(productId, isoCurrencyCode, base64Receipt, base64Signature));
            storage.setCacheObjectForKey(CACHED_RECEIPTS, receipts);
            Log.w(LOG_TAG, "platform authentication not finished, storing receipts for later processing");
            return;
        }

        // After authentication the receipt is sent with the current platform and game user ids;
        // failures are logged, not stored again.
        client.validateReceipt(currentPlatformUserId, currentGameUserId,
            productId, isoCurrencyCode, base64Receipt, base64Signature, new HttpPostCallback<Void>() {
            @Override
            public void onResponse(int statusCode, Void nothing) {
                DebugLog("receipt validation success! status: " + statusCode);
            }

            @Override
            public void onFailure(final Throwable t) {
                DebugLog("receipt validation error " + t);
            }
        });
    }

    /**
     * Retrieve the specified value from a Map<String, Object> or fall back to default.
     */
    private long getFromConfigOrDefault(Map<String, Object> config, String key, long defaultValue) {
        Object result = config.get(key);
        // The value must be a boxed Long, since the cast unboxes it; a missing key returns the
        // default, e.g. retryAuthenticationDelaySeconds=30L gives 30.
        return result != null ? (long)result : defaultValue;
    }

    /**
     * Syneo plugin implementation, set the consumer for notifications when a Syneo platform login is successful for
     * consumers in Core.
     */
    @Override
    public void setPlatformUserConsumer(IFlareSDKPlatformUserConsumer consumer) {
        this.platformUserIdConsumer = consumer;
    }

    /**
     * Syneo plugin implementation, subscribe to user attribute updates.
     */
    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
        provider.setListener(userAttributesListener);
    }

    /**
     * Toggle verbose logging for development purposes.
     */
    @Override
    public void setDebugLogging(boolean enableLogging) {
        this.debugLogging = enableLogging;
    }

    /**
     * Syneo plugin implementation, save the platformUserId and secret, whenever we have them both we are done.
     */
    @Override
    public void setPlatformUser(String platformUserId, String secret) {
        this.currentPlatformUserId = platformUserId;
        this.currentPassword = secret;
        // Set before the two calls below, so the upload job can send and validatePendingReceipts
        // sends receipts directly instead of storing them again.
        this.platformAuthenticationDone = true;

        // when we got platformUserId & password, use them to save the gameUserId as a user attribute
        if(currentGameUserId != null && !"".equals(currentGameUserId)) {
            // Adds the game user id to the pending attributes so the platform account records
            // which game user it belongs to.
            userAttributeUpdates.put(GAME_USER_ID_PROPERTY_NAME, currentGameUserId);
        }
        scheduleUserAttributeUpdateJob();
        validatePendingReceipts();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // Skips the checks unless the base class reports the application in the foreground.
        if (!isApplicationInForeground()) {
            DebugLog("don't resume, app is not in foreground");
            return;
        }

        // Authentication never finished, for example after a 4xx abort, so try again with the
        // known game user id.
        if(!platformAuthenticationDone && currentGameUserId != null && !"".equals(currentGameUserId)) {
            DebugLog("retrying authentication");
            setGameUserId(currentGameUserId);
        }
        // Only authenticate again when new session
        else if(currentGameUserId != null && !"".equals(currentGameUserId) && isNewSession()) {
            DebugLog("Resume app, login again to create new session");
            platformAuthenticationDone = false;
            setGameUserId(currentGameUserId);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        // Recorded on every pause; isNewSession measures from the latest one.
        lastSuspend = System.currentTimeMillis();
    }

    private boolean isNewSession() {
        return System.currentTimeMillis() - lastSuspend > SESSION_THRESHOLD_MS;
    }

    private void scheduleRetryAuthentication() {
        DebugLog("scheduling authentication retry");
        // Stopping first makes each call restart the delay instead of being ignored by the pending
        // check in scheduleTaskWithDelay.
        stopTask(TaskType.AUTHENTICATION_RETRY);
        scheduleTaskWithDelay(TaskType.AUTHENTICATION_RETRY, new Runnable() {
            @Override
            public void run() {
                DebugLog("run retryAuthenticationIfNecessary");
                // If authentication completed while waiting, the retry does nothing.
                if (platformAuthenticationDone) {
                    stopTask(TaskType.AUTHENTICATION_RETRY);
                } else {
                    DebugLog("authentication retrying...");
                    // The message is already removed when it runs, so the stopTask inside
                    // setGameUserId finds nothing to cancel.
                    setGameUserId(currentGameUserId);
                }
            }
        }, retryAuthenticationDelaySeconds);
    }

    private void scheduleUserAttributeUpdateJob() {
        DebugLog("scheduling updateUserAttributes");
        // Restarting the timer debounces: with a 10 second delay, updates at t=0 and t=4 produce
        // one upload at t=14 carrying both.
        stopTask(TaskType.USER_ATTRIBUTE_UPDATE);
        scheduleTaskWithDelay(TaskType.USER_ATTRIBUTE_UPDATE, new Runnable() {
            @Override
            public void run() {
                DebugLog("running scheduled userAttributesUpdate");
                // Before authentication the pending map is kept and the job just returns;
                // setPlatformUser schedules it again once authentication is done.
                if (!platformAuthenticationDone || userAttributeUpdates.isEmpty()) {
                    return;
                }

                DebugLog("Sending user attributes");
                DebugLog(userAttributeUpdates.toString());

                List<IncubationGatewayClient.UserAttributeUpdate> userAttributeUpdateList = new ArrayList<IncubationGatewayClient.UserAttributeUpdate>();
                for (Map.Entry<String, Object> entry : userAttributeUpdates.entrySet()) {
                    userAttributeUpdateList.add(new IncubationGatewayClient.UserAttributeUpdate(entry.getKey(), entry.getValue()));
                }

                // Cleared before sending, so updates arriving during the request form the next
                // batch; a failed send does not put its entries back.
                userAttributeUpdates.clear();

                client.sendUserAttributes(currentPlatformUserId, userAttributeUpdateList, new HttpPostCallback<Void>() {
                    @Override
                    public void onResponse(int statusCode, Void nothing) {
                        DebugLog("finished userAttributesUpdate with status " + statusCode);
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        DebugLog("failure when userAttributesUpdate: " + t);
                    }
                });
            }
        }, userAttributeUpdateDelaySeconds);
    }

    private void scheduleTaskWithDelay(TaskType type, Runnable task, long seconds) {
        // A pending message of the same type wins; callers stop the old one first when they want
        // to replace it.
        if (updateRequestHandler.hasMessages(type.ordinal())) {
            return;
        }

        DebugLog("scheduleTaskWithDelay: " + type.name());
        // The message code is the task type ordinal and the payload is the Runnable, which
        // handleMessage unpacks.
        Message message = updateRequestHandler.obtainMessage(type.ordinal(), task);
        // Seconds to milliseconds, e.g. 10 becomes 10000.
        updateRequestHandler.sendMessageDelayed(message, 1000 * seconds);
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.obj != null && message.obj instanceof Runnable) {
            // The message code indexes TaskType.values(), which holds only because
            // scheduleTaskWithDelay uses the ordinal as that code.
            DebugLog("Running task: " + TaskType.values()[message.what].name());
            ((Runnable) message.obj).run();
        }

        // Returning true tells the Handler the message is fully handled.
        return true;
    }

    private void stopTask(TaskType type) {
        if (updateRequestHandler.hasMessages(type.ordinal())) {
            DebugLog("stopTask: " + type.name());
            updateRequestHandler.removeMessages(type.ordinal());
        }
    }

    private void validatePendingReceipts(){
        DebugLog("Validating pending receipts");
        List<CachedReceipt> receipts = storage.getCacheObjectForKey(CACHED_RECEIPTS, List.class);
        if(receipts != null) {
            for(CachedReceipt receipt: receipts) {
                validateReceipt(receipt.getProductId(), receipt.getIsoCurrencyCode(), receipt.getReceipt(), receipt.getSignature());
            }
        }
        // The stored list is reset after the loop; since authentication is already marked done,
        // each replayed receipt was sent directly rather than appended again.
        storage.setCacheObjectForKey(CACHED_RECEIPTS, new ArrayList<CachedReceipt>());
    }

    private void DebugLog(String msg) {
        // Verbose output only appears when setDebugLogging enabled it.
        if(debugLogging) {
            Log.d(LOG_TAG, msg);
        }
    }
}
