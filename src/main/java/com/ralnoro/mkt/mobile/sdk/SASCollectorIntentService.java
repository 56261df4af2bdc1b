/*
 * Handles intents on the service's worker thread and routes them by action. A push message is
 * parsed from JSON, tracked with a spot_change event, and shown by the push helper as an in-app
 * message or a notification. A location update, taken from the platform location extra or a
 * fused-provider result, starts a geofence refresh task. An opened notification sends its action
 * event and then either passes its link to the messaging delegate or brings the app to the front.
 * ActivityTracker reads the same notification extras.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;

import java.util.HashMap;
import java.util.Map;

import app.collector.SasLog;
import app.inapp.MessagingDelegate;
import app.tasks.GeofenceRefresher;

/**
 * An {@link IntentService} that handles push messages, opened notifications and location updates.
 */
public class SASCollectorIntentService
    extends IntentService {

    public static final String TAG = SASCollectorIntentService.class.getSimpleName();

    /**
     * Geofence and location actions use the full class name as prefix, push and notification
     * actions the simple name; senders must use these constants so the strings match.
     */
    public static final String GEOFENCE_TRANSITION_ACTION   = SASCollectorIntentService.class.getName() + ".geofenceTransition";
    public static final String LOCATION_UPDATE_ACTION       = SASCollectorIntentService.class.getName() + ".locationUpdate";
    public static final String NEW_PUSH_MESSAGE_ACTION      = SASCollectorIntentService.class.getSimpleName() + ".newPushMessage";
    public static final String NOTIFICATION_OPENED_ACTION   = SASCollectorIntentService.class.getSimpleName() + ".notificationOpened";

    public static final String DEVICE_ID_EXTRA  = SASCollectorIntentService.class.getSimpleName() + ".deviceID";
    public static final String PUSH_DATA_EXTRA  = SASCollectorIntentService.class.getSimpleName() + ".pushData";
    public static final String PUSH_TOKEN_EXTRA = SASCollectorIntentService.class.getSimpleName() + ".pushToken";

    /**
     * Extras carried on a notification's intent to whatever handles its click; ActivityTracker
     * reads them from the launched activity's intent.
     */
    public static final String NOTIFICATION_ID_EXTRA            = SASCollectorIntentService.class.getSimpleName() + "notificationId";
    public static final String NOTIFICATION_TASK_ID_EXTRA       = SASCollectorIntentService.class.getSimpleName() + "notificationTaskId";
    public static final String NOTIFICATION_CREATIVE_ID_EXTRA   = SASCollectorIntentService.class.getSimpleName() + "notificationCreativeId";
    public static final String NOTIFICATION_EVENT_ID_EXTRA      = SASCollectorIntentService.class.getSimpleName() + "notificationEventId";
    public static final String NOTIFICATION_SPOT_ID_EXTRA       = SASCollectorIntentService.class.getSimpleName() + "notificationSpotId";
    public static final String NOTIFICATION_ACTION_EVENT_ID_EXTRA = SASCollectorIntentService.class.getSimpleName() + "notificationActionEventId";
    public static final String NOTIFICATION_ACTION_LINK_EXTRA   = SASCollectorIntentService.class.getSimpleName() + "notificationActionLink";
    private SharedPreferences sharedPreferences = null;

    public SASCollectorIntentService() {
        super(SASCollectorIntentService.class.getSimpleName());
    }

    /**
     * Platform location-manager updates are checked first and fused-provider results only when
     * that extra is absent; with neither, nothing happens.
     */
    private void handleLocationUpdate(Intent intent) {

        //First check for Location Services location updates.
        Location location = intent.getExtras().getParcelable(android.location.LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            //Check for location fused location provider updates.
            if (LocationResult.hasResult(intent)) {
                location = LocationResult.extractResult(intent).getLastLocation();
            }
        }
        if (location != null) {
            SasLog.logDebug(TAG,"Location update: " + location);
            // The refresh runs as a separate task given the application and the new location.
            SasCollectorBase.runTask(new GeofenceRefresher(SasCollectorBase.getCollector().getApplication(), location));
        }
    }

    private void handlePushData(String pushData) {

        SasLog.logDebug(TAG, "Push data: " + pushData);
        // A new JsonHandler is built for each message; a null result, as from a null payload, ends
        // handling with a warning.
        PushData message = (PushData)new JsonHandler().fromJsonString(pushData, PushData.class);
        if (message == null) {
            SasLog.logWarning(TAG, "Failed to parse PushData from mobile message.");
            return;
        }

        if (message.template == null) {
            SasLog.logError(TAG, "No template specified on message.");
            return;
        }

        SasLog.logDebug(TAG, "Processing mobile message with template " + message.template);
        // The spot id joins application id and template with an underscore, e.g. app id "app1" and
        // template "creative.pushNotification" give "app1_creative.pushNotification".
        String spotId = String.format("%s_%s", SasCollector.getInstance().getApplicationId(), message.template);
        Map<String, Object> notificationContext = new HashMap<>();
        if (message.creativeId != null) {
            notificationContext.put("creative_id", message.creativeId);
        }
        if (message.taskId != null) {
            notificationContext.put("task_id", message.taskId);
        }
        // The spot_change event below is sent for every message with a template, including ones
        // whose template is not recognized.
        notificationContext.put("spot_id", spotId);

        //Track spot change
        SasCollectorBase.getCollector().sendNamedEvent("spot_change", notificationContext);

        //Handle template specific actions.
        if ("creative.mobileInAppMessage.large".equals(message.template)
                || "creative.mobileInAppMessage.small".equals(message.template)) {

            // In-app templates match case-sensitively and get the raw payload along with the
            // parsed message.
            SasCollectorBase.getCollector().getPushHelper().showInApp(this, message, pushData);
        } else if ("creative.pushNotification".equalsIgnoreCase(message.template)) {

            // The push template matches ignoring case, and the notification gets the same tracking
            // context sent with spot_change.
            SasCollectorBase.getCollector().getPushHelper().showPushNotification(this, message, notificationContext);

        } else {
            SasLog.logWarning(TAG, "Unrecognized message template %s", message.template);
        }
    }

    /**
     * Sends the action event with keys only for non-null values, as ActivityTracker does for
     * click-throughs, and then opens either the link or the app.
     */
    private void handleNotificationOpened(String actionEventId, String creativeId, String taskId, String spotId, String link) {

        if (actionEventId != null) {

            Map<String, Object> context = new HashMap<>();
            if(creativeId != null) {
                context.put("creative_id", creativeId);
            }
            if (taskId != null) {
                context.put("task_id", taskId);
            }
            if(spotId != null) {
                context.put("spot_id", spotId);
            }
            if(link != null) {
                context.put("uri", link);
            }

            SasCollectorBase.getCollector().sendNamedEvent(actionEventId, context);
        } else {
            SasLog.logWarning(TAG, "No action event specified.");
        }

        // A link made only of whitespace counts as absent, so the app is brought forward instead;
        // a real link is dropped without notice when no messaging delegate is registered.
        if (link != null && link.trim().length() != 0) {
            if (SasCollector.getInstance().getMobileMessagingDelegate() != null) {
                SasCollector.getInstance().getMobileMessagingDelegate().onLinkOpened(link, MessagingDelegate.MessageType.PUSH_NOTIFICATION);
            }
        } else {
            //If there is no link specified, get the launch intent and bring the app to the foreground.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // The package's own launch intent is reused, so the app returns to the front at its
            // entry activity. A package without a launcher activity has none, and nothing is opened.
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(launchIntent);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            SasLog.logWarning(TAG, "Discarding null intent");
            return;
        }

        SasLog.logDebug(TAG, "Handling action: " + intent.getAction());

        // The preferences are opened once per service instance and kept for later intents.
        if (this.sharedPreferences == null) {
            this.sharedPreferences =  this.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", MODE_PRIVATE);
        }

        String action = intent.getAction();
        // An action that matches none of the branches is ignored without logging.
        if (GEOFENCE_TRANSITION_ACTION.equals(action)) {
            //Geofence transitions are not expected to arrive here; only log them.
            SasLog.logError(TAG, "Unexpected geofence intent action.");
        } else if (NEW_PUSH_MESSAGE_ACTION.equals(action)) {
            handlePushData(intent.getStringExtra(PUSH_DATA_EXTRA));
        } else if (LOCATION_UPDATE_ACTION.equals(action)) {
            handleLocationUpdate(intent);
        } else if (NOTIFICATION_OPENED_ACTION.equals(action)) {
            String link = intent.getStringExtra(NOTIFICATION_ACTION_LINK_EXTRA);
            handleNotificationOpened(intent.getStringExtra(NOTIFICATION_ACTION_EVENT_ID_EXTRA),
                    intent.getStringExtra(NOTIFICATION_CREATIVE_ID_EXTRA),
                    intent.getStringExtra(NOTIFICATION_TASK_ID_EXTRA),
                    intent.getStringExtra(NOTIFICATION_SPOT_ID_EXTRA),
                    link
             );
        }
    }
}
