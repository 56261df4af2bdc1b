/*
 * Implements the collector singleton for Android. initialize reads a properties file into the
 * configuration, obtains or creates a device ID, and starts the event thread, offline store and
 * activity tracking. After that, the initialized flag gates the tracking, identity, messaging and
 * shutdown calls. Tracking calls such as addAppEvent, identity and handleMobileMessage turn their
 * input into SpotEvent or identity work, which is handed to the shared TaskExecutor rather than
 * run on the caller's thread. Configuration lookups all read the trimmed Properties built by
 * loadProperties, with typed helpers falling back to defaults. shutdown clears the flag, stops the
 * event thread, unregisters tracking and resets session data, so later calls are rejected just
 * like calls made before initialize.
 */
package com.ralnoro.mkt.mobile.sdk;

import app.tasks.BackgroundTask;
import app.tasks.ConfigLoader;
import app.tasks.EventSender;
import app.tasks.IdentityDetacher;
import app.tasks.IdentitySender;
import app.tasks.MobileMessageRegistrar;
import app.tasks.RemoteImageCleaner;
import app.tasks.TaskExecutor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.domain.AppEnvironment;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;

import app.collector.EncryptedPreferences;
import app.collector.SasLog;
import app.collector.StringUtils;
import app.device.DeviceIdGenerator;
import app.device.RandomDeviceIdGenerator;
import app.events.EventQueue;
import app.geofence.GeofenceManager;
import app.geofence.LocationRequester;
import app.inapp.InAppController;
import app.inapp.MessagingDelegate;
import app.storage.OfflineEventStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import static app.collector.SasLog.logDebug;
import static app.collector.SasLog.logError;
import static app.collector.SasLog.logInfo;
import static app.collector.SasLog.logTrace;
import static app.collector.SasLog.logWarning;

/**
 * Main entry point for SAS Mobile Collector applications. This is configured via a properties file and uses an internal
 * ActivityTracker to establish session status by automatically tracking App activity.
 */
public abstract class SasCollectorBase extends SasCollector {
    /**
     * Static, so it is shared by every instance; disableBeaconScan cancels whatever future it
     * holds and then sets it back to null.
     */
    private static ScheduledFuture beaconScanTask = null;

    /**
     * Becomes true only near the end of a successful initialize. It returns to false when an
     * exception is caught there or when shutdown runs. Guarded methods read this flag rather than
     * checking individual fields for null.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private Application application = null;
    private ActivityTracker activityTracker = null;
    private String deviceId = null;
    private DeviceIdGenerator deviceIdGenerator = null;
    private SessionData session = null;
    private AppEnvironment environment = null;
    /**
     * Private preferences file opened during initialize. It holds the device ID, the location
     * monitoring flag and the push channel ID, and it stays null until initialize reaches that
     * step.
     */
    private SharedPreferences preferences = null;
    private JsonHandler jsonHandler;
    private boolean appRelaunchDisabledOnNotification = false;
    private boolean focusTrackingDisabled = false;
    private boolean useLocalResourcesForSpots = false;
    private String localResourcesPath;
    private LocationRequester locationMonitor;
    /**
     * Default retry delays used when remote.retries is not configured. A configured value replaces
     * the whole list through parseIntList.
     */
    private List remoteRetries = Arrays.asList(500, 1000);
    private File remoteFilesDir = null;
    private InAppController pushHelper;
    private MessagingDelegate mobileMessagingDelegate;
    private TaskExecutor executor = new TaskExecutor();

    /**
     * Holds only entries accepted by loadProperties, so every stored value is non-blank and
     * trimmed.
     */
    private Properties configuration;

    /**
     * Session, device ID generator and configuration exist before initialize. Getters and
     * getProperty therefore work on an uninitialized collector and return defaults.
     */
    SasCollectorBase() {
        session = new SessionData();
        deviceIdGenerator = new RandomDeviceIdGenerator();
        configuration = new Properties();
    }

    /**
     * Resolves the executor through the singleton returned by getCollector, not through this
     * instance, so tasks submitted from static code share one executor.
     */
    public static void runTask(BackgroundTask task) {
        getCollector().getExecutor().execute(task);
    }

    /**
     * Returns an instance of the SAS Mobile Collector, null if not available.
     */
    public static SasCollectorBase getCollector() {
        SasCollector collector = SasCollector.getInstance();
        if (null == collector) {
            logError(TAG, "SASCollector instance not initialized.");
            return null;
        } else if (collector instanceof SasCollectorBase) {
            return (SasCollectorBase)collector;
        } else {
            logError(TAG, "Unexpected SASCollector class: "+ collector.getClass().getName());
            return null;
        }
    }

    /**
     * Indicates if the Mobile Collector is supported on the current platform. Always returns true for Android.
     */
    public static boolean isSupported() {
        return true;
    }

    public AppEnvironment getEnvironment() {
        return this.environment;
    }

    public Application getApplication() {
        return this.application;
    }

    public TaskExecutor getExecutor() {
        return this.executor;
    }

    /**
     * Returns the configuration value for the provided key, defaultValue if it doesn't exist.
     */
    public String getProperty(String key, String defaultValue) {
        return this.configuration.getProperty(key, defaultValue);
    }

    /**
     * A missing value and a non-numeric value both yield defaultValue. For example, a configured
     * "abc" logs a warning and returns the default. Values arrive already trimmed by
     * loadProperties.
     */
    public int getIntProperty(String property, int defaultValue) {
        String value = getProperty(property, null);
        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                logWarning(TAG, "Unexpected integer configuration value " + property + "=" + value);
                return defaultValue;
            }
        }
    }

    public Activity getCurrentActivity() {
        return (this.activityTracker != null) ? activityTracker.getCurrentActivity() : null;
    }

    public SessionCallback getSessionCallback() {
        return null;
    }

    /**
     * Same lookup as getIntProperty but boxed, so a caller may pass null as the default and get
     * null back when the key is absent. A parse failure is logged as an error instead of a
     * warning.
     */
    public Integer getIntegerProperty(String key, Integer defaultValue) {
        String value = null;
        try {
            value = this.configuration.getProperty(key, null);
            if (value == null) {
                return defaultValue;
            } else {
                return Integer.parseInt(value);
            }
        } catch (NumberFormatException ex) {
            logError(TAG, "Error parsing expected integer in configuration property "+ key +" "+ value);
            return defaultValue;
        }
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public JsonHandler getJsonHandler() {
        if (null == this.jsonHandler) {
            this.jsonHandler = new JsonHandler();
        }
        return this.jsonHandler;
    }

    /**
     * Indicates if location monitoring is disabled for this client.
     */
    public boolean isLocationMonitoringDisabled() {
        // An absent flag means disabled: the preference defaults to true, and an uninitialized
        // collector also reports true. Monitoring is therefore enabled only when preferences hold
        // false under location.monitoring.disabled.
        if (isInitialized()) {
            return this.preferences.getBoolean("location.monitoring.disabled", true);
        } else {
            SasLog.logWarning(TAG, "SASCollector is not initialized, unable to determine location monitoring flag");
            return true;
        }
    }

    /**
     * Returns the instance of the push and in-app message helper.
     */
    public InAppController getPushHelper() {
        // Created on the first call and reused afterwards by both the in-app and the push paths of
        // handleMobileMessage.
        if (null == this.pushHelper) {
            this.pushHelper = new InAppController();
        }
        return this.pushHelper;
    }

    public File getRemoteFilesDir() {
        return remoteFilesDir;
    }

    public List getRemoteRetries() {
        return remoteRetries;
    }

    public SessionData getSession() {
        return this.session;
    }

    public boolean isAppRelaunchDisabledOnNotification() {
        return this.appRelaunchDisabledOnNotification;
    }

    public boolean isConfigValid() {
        // Checks application.id, tenant.id and tag.server in that order and logs only the first
        // blank one. A blank tag server reaches the final return false.
        if (!StringUtils.isNotBlank(getApplicationId())) {
            logError(TAG, "Application ID is invalid");
            return false;
        } else if (!StringUtils.isNotBlank(getTenantId())) {
            logError(TAG, "Tenant ID is invalid");
            return false;
        } else if (!StringUtils.isNotBlank(getTagServer())) {
            logError(TAG, "Tag server is invalid");
        } else {
            return true;
        }
        return false;
    }

    public boolean isFocusTrackingDisabled() {
        return this.focusTrackingDisabled;
    }

    /**
     * Loads a set of properties into the configuration.
     */
    protected void loadProperties(Properties input) {
        // Each key overrides any earlier value for that key. Blank or whitespace-only values are
        // dropped with a warning, so getProperty later returns the caller's default for them. For
        // example, "tenant.id=  abc " is stored as "abc".
        for (String key : input.stringPropertyNames()) {
            String value = input.getProperty(key);
            if (value == null || value.trim().length() <= 0) {
                logWarning(TAG, "Discarding invalid configuration " + key + "=" + value);
            } else {
                this.configuration.setProperty(key, input.getProperty(key).trim());
            }
        }
    }

    /**
     * Starts a location update.
     */
    public void startLocationMonitor(Activity activity) {
        // Requires monitoring to be enabled and a LocationRequester to exist; the requester is
        // created only late in a successful initialize.
        if (!isLocationMonitoringDisabled() && locationMonitor != null) {
            locationMonitor.requestLocationUpdate(activity);
        }
    }

    /**
     * Executes the provided runnable on the UI thread of the current activity.
     */
    public void runOnUiThread(Runnable runnable) {
        Activity currentActivity = getCurrentActivity();
        // When there is no current activity, or it is finishing or destroyed, the runnable is
        // dropped rather than queued.
        if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
            logWarning(TAG, "Current Activity is not valid, unable to execute UI update.");
        } else {
            currentActivity.runOnUiThread(runnable);
        }
    }

    /**
     * Generates a spot event with the specified data and no session indicator.
     */
    @Override
    public void addAppEvent(final String spotId, final Map attributes) {
        logTrace("addAppEvent", spotId, attributes);
        // App events use NONE as their session indicator, whereas push-notification events in
        // handleMobileMessage use NO_NEW_SESSION.
        sendEvent(new SpotEvent(spotId, attributes), MobileEvent.SessionIndicator.NONE);
    }

    /**
     * Detaches the current identity.
     */
    @Override
    public void detachIdentity(final DetachCallback listener) {
        logTrace("detachIdentity", listener);
        if (!isInitialized()) {
            logWarning(TAG, "SASCollector is not initialized, unable to detach identity.");
        } else {
            // The stored identity is cleared before the detach task is queued. A following
            // identity call with the same value is therefore sent instead of being discarded as a
            // duplicate.
            getSession().clearLastIdentity();
            // Boolean.parseBoolean accepts "true" in any letter case; any other value, or no
            // value, means false.
            final boolean useCrossChannel = Boolean.parseBoolean(getProperty("use.cross.channel.detach", Boolean.FALSE.toString()));
            getExecutor().execute(new IdentityDetacher(deviceId, true, listener, useCrossChannel));
        }
    }

    /**
     * Returns the application ID.
     */
    @Override
    public String getApplicationId() {
        return getProperty("application.id", null);
    }

    /**
     * Returns the application version or a default value if not set.
     * @return String Application version
     */
    @Override
    public String getApplicationVersion() {
        // A configured application.version takes priority. Otherwise the package versionCode is
        // used, so 42 becomes "42". This fallback reads the stored application, so initialize must
        // have set it first.
        String appVer = getProperty("application.version", null);
        if (appVer == null) {
            try {
                appVer = "" + application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException nnf) {
                appVer = "unknownVersion";
            }
        }
        return appVer;
    }

    /**
     * Returns the current device ID.
     */
    @Override
    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Returns the configured mobile message handling delegate.
     */
    @Override
    public MessagingDelegate getMobileMessagingDelegate() {
        return this.mobileMessagingDelegate;
    }

    @Override
    public String getTagServer() {
        return getProperty("tag.server", null);
    }

    @Override
    public String getTenantId() {
        return getProperty("tenant.id", null);
    }

    /**
     * Processes push notification data and generate tracking events.
     */
    @Override
    public boolean handleMobileMessage(final Map bundleData) {
        logTrace("handleMobileMessage", bundleData);
        if (!isSupported()) {
            return false;
        }
        try {
            if (isInitialized()) {
                // Only the MobileMessage entry is read. A non-String value throws
                // ClassCastException, and a null map throws too; the outer catch turns both into
                // false.
                String payload = (String) bundleData.get("MobileMessage");
                if (payload != null) {
                    logDebug(TAG, "Push data: " + payload);
                    PushData data = (PushData) new JsonHandler().fromJsonString(payload, PushData.class);
                    if (data == null) {
                        logWarning(TAG, "Failed to parse PushData from mobile message.");
                        return false;
                    }
                    // A parsed message without a template still returns true below; it is only
                    // logged and not acted on.
                    if (data.template == null) {
                        logError(TAG, "No template specified on message.");
                    } else {
                        logDebug(TAG, "Processing mobile message with template " + data.template);
                        // The spot ID joins the application ID and the template. For example,
                        // application.id "shop" and template "creative.pushNotification" give
                        // "shop_creative.pushNotification".
                        final String spotId = String.format("%s_%s", SasCollector.getInstance().getApplicationId(), data.template);
                        final Map attributes = new HashMap<>();
                        if (data.creativeId != null) {
                            attributes.put("creative_id", data.creativeId);
                        }
                        if (data.taskId != null) {
                            attributes.put("task_id", data.taskId);
                        }
                        attributes.put("spot_id", spotId);
                        // In-app templates are matched case-sensitively and send a named
                        // spot_change event before the message is shown. The push template below
                        // is matched ignoring case.
                        if ("creative.mobileInAppMessage.large".equals(data.template) || "creative.mobileInAppMessage.small".equals(data.template)) {
                            getCollector().sendNamedEvent("spot_change", attributes);
                            getCollector().getPushHelper().showInApp(application, data, payload);
                        } else if ("creative.pushNotification".equalsIgnoreCase(data.template)) {
                            // Push events also carry the platform attribute and use
                            // NO_NEW_SESSION, unlike the in-app path, which uses NONE through
                            // sendNamedEvent.
                            attributes.put("mobile_platform", DeviceInfo.getPlatform());
                            getCollector().sendEvent(new SpotEvent("spot_change", attributes), MobileEvent.SessionIndicator.NO_NEW_SESSION);
                            getCollector().getPushHelper().showPushNotification(application, data, attributes);
                        } else {
                            logWarning(TAG, "Unrecognized message template %s", data.template);
                        }
                    }
                    return true;
                } else {
                    logDebug(TAG, "Unrecognized bundle data for mobile message.");
                    return false;
                }
            } else {
                SasLog.logWarning(TAG, "SASCollector is not initialized, unable to process mobile message.");
                return false;
            }
        } catch (Exception ex) {
            SasLog.logWarning(TAG, "Unexpected exception processing mobile message: " + ex.getClass().getSimpleName() + " " + ex.getMessage());
            return false;
        }
    }

    /**
     * Sends the specified identity to mobile collector.
     */
    @Override
    public void identity(final String type, final String value, final IdentityCallback callback) {
        // A validation failure, whether from being uninitialized or from a blank type or value, is
        // not logged. The message only decides the branch, and the callback receives false.
        String error = validateIdentity(type, value);
        if (error != null) {
            if (callback != null) {
                callback.onResult(false);
            }
        } else {
            logTrace("identity", type, value, callback);
            // A repeat of the last identity reports success to the callback without sending
            // anything.
            if (getSession().identityUnchanged(value, type)) {
                logWarning(TAG, "Discarding duplicate identity %s %s", value, type);
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                // The identity is recorded before the sender task is queued. A second identical
                // call made while the first is still pending is therefore treated as a duplicate.
                getSession().setLastIdentity(value, type);
                getExecutor().execute(new IdentitySender(getApplication(), value, type, getDeviceId(), callback));
            }
        }
    }

    /**
     * Initializes the SASCollector instance with the provided application context. Loads the configuration properties
     * from the first "SASCollector.properties" file found and starts the ActivityTracker to automatically track application
     * activity.
     */
    @Override
    public void initialize(Context context) {
        logTrace("initialize", context);
        if (context == null) {
            logError(TAG, "Context is null, unable to initialize.");
            return;
        } else if (!isSupported()) {
            return;
        } else if (!isInitialized()) {
            try {
                logDebug(TAG, "SASCollector initializing (%s)", context);
                // An Activity context is reduced to its Application. Any other kind of Context
                // aborts without setting the flag.
                if (context instanceof Activity) {
                    this.application = ((Activity)context).getApplication();
                } else if (context instanceof Application) {
                    this.application = (Application)context;
                } else {
                    logError(TAG, "Context is neither Application nor Activity, unable to initialize.");
                    return;
                }
                this.environment = AppEnvironment.initialize(this.application);
                // Preferences are opened before the permission checks. A failed check therefore
                // leaves application, environment and preferences assigned while the collector
                // stays uninitialized.
                this.preferences = this.application.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);

                // Deletes an unencrypted geofences entry if one exists; apply writes the change
                // asynchronously.
                if (preferences.contains("geofences")) {
                    logWarning(TAG, "Removing unencrypted geofence data.");
                    preferences.edit().remove("geofences").apply();
                }

                // Confirm we have access to the internet
                if (!this.environment.hasInternetPermissions()) {
                    logError(TAG, "SASCollector SDK failed to initialized: App does not have internet permissions.");
                    // These early returns, like the ones above, skip super.initialize at the end.
                    return;
                } else if (!this.environment.hasGSONAvailable()) {
                    logError(TAG, "GSON Parsing library not available, please include it in your project dependencies.");
                    return;
                }

                // Load the configuration properties from the classpath, falling back to the assets
                try {
                    // A classpath resource takes priority, and the asset is opened only when the
                    // classpath has none. A missing asset throws IOException, which is caught
                    // below and adds nothing to the configuration.
                    final InputStream classPathInput = getClass().getClassLoader().getResourceAsStream("SASCollector.properties");
                    final Properties properties = new Properties();
                    if (classPathInput != null) {
                        logInfo(TAG, "Loading configuration from classpath SASCollector.properties");
                        try (InputStream in = classPathInput) {
                            properties.load(in);
                        }
                    } else {
                        final AssetManager assets = this.application.getAssets();
                        try (InputStream assetInput = assets.open("SASCollector.properties", AssetManager.ACCESS_STREAMING)) {
                            logInfo(TAG, "Loading configuration from assets/SASCollector.properties");
                            properties.load(assetInput);
                        }
                    }
                    // Logs every loaded key and value before the blank ones are filtered out.
                    logInfo(TAG, "Properties ("+ properties.size() +"):");
                    for (String key : properties.stringPropertyNames()) {
                        logInfo(TAG, key +"="+ properties.getProperty(key));
                    }
                    loadProperties(properties);
                    // Runs after loadProperties so that ConfigLoader receives the configured
                    // tenant ID. It is skipped if loading threw.
                    getExecutor().execute(new ConfigLoader(getTenantId()));
                } catch (IOException ie) {
                    logError(TAG, "Unable to load SASCollector.properties configuration file.", ie);
                }
                // Invalid configuration is only logged, and initialization continues.
                if (!isConfigValid()) {
                    logError(TAG, "Configuration is invalid.");
                }

                // Load boolean flags
                this.appRelaunchDisabledOnNotification = getProperty("apprelaunch.disabled.on.notification.open", "false").equals("true");
                // These flags need exactly "true", matched case-sensitively, unlike
                // use.cross.channel.detach.
                this.focusTrackingDisabled = getProperty("disable.focus.tracking", "false").equals("true");
                this.useLocalResourcesForSpots = getProperty("use.local.resources.for.spots", "false").equals("true");
                this.localResourcesPath = getProperty("local.resources.path.for.spots", null);

                // For example, "250, 750" becomes [250, 750]. An unset value keeps the default of
                // 500 and 1000.
                String remoteRetries = getProperty("remote.retries", "");
                if (!remoteRetries.isEmpty()) {
                    this.remoteRetries = parseIntList(remoteRetries);
                }

                // Load device ID from SharedPreferences or generate a new one
                this.deviceId = this.preferences.getString("device.id", null);

                // The lookup order is the stored ID, then static.device.id, then a newly generated
                // ID. Only a generated ID is saved and marks a first session; a static ID is
                // neither saved nor changes the first-session flag.
                if (this.deviceId == null) {
                    // Use a static (constant) ID if provided
                    this.deviceId = getProperty("static.device.id", null);
                    if (this.deviceId == null) {
                        this.deviceId = this.deviceIdGenerator.generate();
                        logDebug(TAG, "Generated new device ID: %s", this.deviceId);
                        preferences.edit().putString("device.id", this.deviceId).apply();
                        getSession().setFirstSession(true);
                    } else {
                        logInfo(TAG, "Using static device ID: " + this.deviceId);
                    }
                } else {
                    logDebug(TAG, "DeviceID from SharedPreferences: %s", deviceId);
                    getSession().setFirstSession(false);
                }

                // Derive an integer seed value from the device ID
                int seedMSBs = Integer.parseInt(deviceId.substring(0, 2), 16) << 8;
                // Packs the first two and last two characters, read as hex, into 16 bits. An ID
                // starting "a3" and ending "7f" gives 0xa300 | 0x7f = 0xa37f (41855). The ID must
                // have at least two characters and those characters must be hex digits; otherwise
                // the exception reaches the catch below and initialization fails.
                int seedLSBs = Integer.parseInt(deviceId.substring(deviceId.length() - 2), 16);
                session.setDeviceIdSeed(seedMSBs | seedLSBs);
                logDebug(TAG, "DeviceID seed is %04x", session.getDeviceIdSeed());
                // The stored geofences are encrypted with a key derived from the device ID.
                EncryptedPreferences.getInstance().initKey(deviceId);

                // Initialize the offline storage
                OfflineEventStore.initialize(application);

                // Start the event thread
                new Thread(EventQueue.getInstance(), "SASCollector Event Thread").start();

                // Start the activity tracker
                this.activityTracker = new ActivityTracker(application);
                // Lifecycle callbacks registered here are removed again in shutdown.
                application.registerActivityLifecycleCallbacks(activityTracker);

                // Create the location requester
                this.locationMonitor = new LocationRequester();

                // SASCollector is ready to use now
                this.initialized.set(true);
                logDebug(TAG, "SASCollector initialized.");

                // If initializing from an activity, resume tracking of that activity
                if ((context instanceof Activity)) {
                    // Runs with the flag already true. An exception thrown here or in later steps
                    // resets the flag in the catch below.
                    activityTracker.resumeActivity((Activity)context, true);
                }

                // Set up the working directory paths
                final File workingDirectory = new File(context.getCacheDir(), "sas");
                // Only paths are built here, for example cacheDir/sas/remote_files; no directory
                // is created.
                this.remoteFilesDir = new File(workingDirectory, "remote_files");

                getExecutor().execute(new RemoteImageCleaner());
            } catch (Exception ex) {
                // Remove the initialization flag
                initialized.set(false);
                // Error out, log the exception and disable event tracking
                logError(TAG, "Error initializing SASCollector: " + ex.getClass().getSimpleName() + " " + ex.getMessage());
            }
        } else {
            logWarning(TAG, "SASCollector already initialized.");
        }
        // Reached after success, after a caught failure and after the already-initialized warning,
        // but not after the early returns.
        super.initialize(context);
    }

    /**
     * Indicates if the collector is already initialized.
     */
    @Override
    public boolean isInitialized() {
        return initialized.get();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        logTrace("onConfigurationChanged", config);
        if (isInitialized()) {
            // Before initialize, activityTracker is still null, which is why the call sits behind
            // the flag check.
            activityTracker.ignoreNextActivityLoad();
        }
    }

    @Override
    public void registerForMobileMessages(String token) {
        // Uses a null listener, so no result is reported to the caller.
        registerMobileMessages(token, null);
    }

    /**
     * Registers the application with the mobile message server.
     * The callback is executed with true if registration was succesful, false otherwise.
     */
    @Override
    public void registerMobileMessages(String token, MobileMessageCallback listener) {
        logTrace("registerForMobileMessages", token);
        if (!isSupported()) {
            if (listener != null) {
                listener.onResult(false);
            }
            return;
        } else if (!isInitialized()) {
            logWarning(TAG, "SASCollector is not initialized, unable to register for mobile messages.");
            if (listener != null) {
                listener.onResult(false);
            }
            return;
        } else {
            // The outcome, including any listener call, is left to MobileMessageRegistrar running
            // on the executor.
            getExecutor().execute(new MobileMessageRegistrar(token, getDeviceId(), getApplicationId(), listener));
        }
    }

    /**
     * Sets the delegate for handling mobile message actions.
     */
    @Override
    public void setMobileMessagingDelegate(MessagingDelegate delegate) {
        logTrace("setMobileMessagingDelegate", delegate);
        this.mobileMessagingDelegate = delegate;
    }

    /**
     * Sets the notification channel ID for handling push notifications.
     */
    @Override
    public void setPushNotificationChannelId(String channelId) {
        logTrace("setPushNotificationChannelId", channelId);
        if (isInitialized()) {
            // The channel ID is kept in preferences. Before initialize, preferences is still null,
            // so the value is discarded with a warning.
            preferences.edit().putString("push.notification.channel.id", channelId).apply();
        } else {
            SasLog.logWarning(TAG, "SASCollector is not initialized, unable to set push notificiation channel.");
        }
    }

    /**
     * Stops event tracking and resets the SASCollector state.
     */
    @Override
    public void shutdown() {
        logTrace("shutdown");
        // The flag is cleared first so that calls arriving during teardown are rejected. Fields
        // such as application and activityTracker keep their values. A later initialize performs
        // the full setup again, including starting a new event thread.
        if (isInitialized()) {
            // Clear initialization flag
            initialized.set(false);
            // Stop the event thread
            EventQueue.getInstance().stop();
            // Deregister the activity tracker
            application.unregisterActivityLifecycleCallbacks(activityTracker);
            // Clear active geofences if Play Services are available
            if (environment != null && environment.hasPlayServices()) {
                // Geofence removal runs on the executor and catches its own exceptions, so
                // shutdown does not wait for it.
                getExecutor().execute(new BackgroundTask() {
                    @Override
                    public void run() {
                        try {
                            logDebug(TAG, "Clearing active geofences...");
                            GeofenceManager mgr = new GeofenceManager();
                            mgr.removeAllFences(SasCollectorBase.this.application);
                            logDebug(TAG, "Finished clearing active geofences.");
                        } catch (Exception ex) {
                            logWarning(TAG, "Error clearing geofences: " + ex.getMessage());
                        }
                    }
                });
            } else {
                Log.d(TAG, "Play services not available, geofences will not be cleared.");
            }
            // Reset session data
            getSession().clear();
            logDebug(TAG, "Shutdown.");
        } else {
            logWarning(TAG, "SASCollector is not initialized, ignoring request to shutdown.");
        }
    }

    public void sendEvent(SpotEvent event, MobileEvent.SessionIndicator newSessionIndicator) {
        sendEvents(Arrays.asList(event), newSessionIndicator);
    }

    /**
     * Named events always use the NONE session indicator.
     */
    public void sendNamedEvent(String eventName, Map attributes) {
        sendEvents(Arrays.asList(new SpotEvent(eventName, attributes)), MobileEvent.SessionIndicator.NONE);
    }

    /**
     * Enqueues a batch of events to be sent to the tracking server.
     */
    public void sendEvents(List events, MobileEvent.SessionIndicator indicator) {
        // A null list is logged with the same not-initialized message. Otherwise the whole list
        // goes to a single EventSender task.
        if (!isInitialized() || events == null) {
            logWarning(TAG, "SASCollector is not initialized, discarding events");
        } else {
            runTask(new EventSender(events, indicator));
        }
    }

    private List parseIntList(final String s) {
        // Whitespace is removed only around commas, and split then drops trailing empty parts, so
        // "500 , 1000" gives [500, 1000]. A value made only of commas gives no parts and returns
        // null. Any part that fails to parse, such as in "500,x" or "500,,1000", makes the
        // returned list empty.
        final String[] parts = s.replaceAll("\\s*,\\s*", ",").split(",");
        if (parts.length == 0) {
            return null;
        } else {
            final List values = new ArrayList<>(parts.length);
            try {
                for (final String part : parts) {
                    values.add(Integer.parseInt(part));
                }
            } catch (Exception ex) {
                values.clear();
            }
            return values;
        }
    }

    /**
     * Returns a message describing the first failed check, or null when the identity may be sent.
     */
    private String validateIdentity(final String type, final String value) {
        if (!isInitialized()) {
            return "SASCollector is not initialized";
        } else if (type == null || value == null || type.trim().isEmpty() || value.trim().isEmpty()) {
            return "Identity is called with empty type or value";
        } else {
            return null;
        }
    }

    /**
     * Disables the current beacon scan task.
     */
    public void disableBeaconScan() {
        logDebug(TAG, "disableBeaconScan");
        // The field is read into a local because it is shared and is cleared below. cancel(false)
        // lets a scan already running finish, and the field is set to null whether or not cancel
        // succeeded.
        final ScheduledFuture future = beaconScanTask;
        if (future != null) {
            if (!future.cancel(false)) {
                logError(TAG, "Failed to cancel beacon scan.");
            } else {
                logDebug(TAG, "Beacon scan canceled");
            }
            beaconScanTask = null;
        }
    }
}
