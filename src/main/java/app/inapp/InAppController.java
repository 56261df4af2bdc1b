/*
 * Shows a message either as an in-app message over the current activity or, when no activity is
 * current, as a system notification. showInApp stores the PushData, moves the state from IDLE to
 * DOWNLOADING and starts an image download. onSuccess keeps the saved path and renders on the UI
 * thread: as a fragment when the activity supports Jetpack fragments, otherwise as an InAppOverlay
 * added to the activity content. The views report back through onAction and onDismiss, which
 * record an app event, tell the messaging delegate and reset pushData, graphicPath, inAppViewId
 * and the state to IDLE so the next message can be shown. onActivityResumed re-renders a message
 * in SHOW state, and onActivityPaused can remove it when a property asks for that.
 */
package app.inapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnoro.mkt.mobile.sdk.DeviceInfo;
import com.ralnoro.mkt.mobile.sdk.SasCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;
import com.ralnoro.mkt.mobile.sdk.SpotEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;

import app.collector.SasLog;
import app.tasks.RemoteImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class InAppController implements RemoteImageDownloader.DownloadCallback, InAppMessageView.InAppActionListener {

    /**
     * IDLE accepts a new message, DOWNLOADING waits for the graphic, and SHOW means a message is
     * attached or should be re-attached when an activity resumes.
     */
    public enum InAppState { IDLE, DOWNLOADING, SHOW }

    private static final String TAG = "InAppController";
    /**
     * Generated ID of the InAppOverlay from the non-fragment path, used to find that view again;
     * it is never set in the fragment path and is cleared when the message ends.
     */
    private Integer inAppViewId = null;
    private PushData pushData = null;
    /**
     * Local file path from the download, handed to the message views and fragment arguments as
     * their graphic.
     */
    private String graphicPath = null;
    /**
     * Read and written from showInApp, the download callbacks and the UI-thread rendering, so it
     * is held in an AtomicReference.
     */
    private AtomicReference<InAppState> state = new AtomicReference<InAppState>(InAppState.IDLE);

    // sets the notification channel ID when the builder supports it
    private void ensureChannel(final Context context, final Notification.Builder builder) {

        // The channel ID comes from the collector's private preferences; when it is unset, the
        // default channel is used below.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        String channelId = sharedPreferences.getString("push.notification.channel.id", null);

        final String apiMissing = "Error accessing notification channel API, support-v4 library dependency may need update.";
        // Reflection probes for setChannelId; if the builder class lacks it, getMethod throws and
        // the method returns with a warning, leaving the notification without a channel.
        try {
            Method m = builder.getClass().getMethod("setChannelId", String.class);
            if (null == m)
                throw new Exception("No setChannelId method found.");
        } catch (Exception e) {
            SasLog.logWarning(TAG, apiMissing);
            return;
        }

        if (null == channelId) {
            SasLog.logDebug(TAG, "Using default notification channel.");
            channelId = NotificationChannel.DEFAULT_CHANNEL_ID;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing or blocked channel also returns early without setting a channel ID; the caller
        // still posts the notification afterwards.
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (null == channel) {
            SasLog.logError(TAG, "Notification channel %s not found", channelId);
            return;
        }
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            SasLog.logWarning(TAG, "Notification channel is blocked.");
            return;
        }
        builder.setChannelId(channelId);
    }

    private boolean usesFragments(Activity activity) {
        // Fragment rendering needs both Jetpack fragment support in the environment and a
        // FragmentActivity. removeInApp and renderInApp both branch on this, so removal looks
        // wherever rendering put the message.
        return SasCollectorBase.getCollector().getEnvironment().hasJetpackFragments() && activity instanceof FragmentActivity;
    }

    private void removeInApp() {
        // Removal goes through the message's own dismiss or close; InAppDialogFragment.dismiss and
        // InAppOverlay.close both call onDismiss on their listener, this controller, so the state
        // reset happens in onDismiss rather than here.
        SasLog.logDebug(TAG, "Removing current in-app message.");
        Activity currentActivity = SasCollectorBase.getCollector().getCurrentActivity();
        if (currentActivity != null)
            if (usesFragments(currentActivity)) {
                FragmentActivity fragActivity = (FragmentActivity) currentActivity;
                // Uses the same tag that InAppDialogFragment.attach passes to show, so the shown
                // dialog fragment is the one found.
                Fragment fragment = fragActivity.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag");
                if (fragment instanceof InAppMessage) {
                    ((InAppMessage) fragment).dismiss();
                }
            } else if (inAppViewId != null) {
                // The overlay is looked up by the generated ID stored in renderInApp; a different
                // activity has no view with that ID, so nothing is closed there.
                InAppOverlay prevContent = currentActivity.findViewById(inAppViewId);
                if (null != prevContent)
                    prevContent.close();
                else
                    SasLog.logError(TAG, "No current in-app found by ID " + inAppViewId);
            } else
               SasLog.logDebug(TAG, "No in-app active.");
        else
            SasLog.logWarning(TAG, "No current activity, unable to remove current in-app message.");
    }

    private void renderInApp() {
        // Each branch that completes sets the state: SHOW once a message is attached or already
        // present, IDLE for an unknown template, an unexpected fragment, a rendering failure or no
        // activity.
        SasLog.logDebug(TAG, "Rendering in-app message.");
        Activity currentActivity = SasCollectorBase.getCollector().getCurrentActivity();
        if (currentActivity != null)
            if (usesFragments(currentActivity)) {
                FragmentActivity fragActivity = (FragmentActivity) currentActivity;
                Fragment fragment = fragActivity.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag");
                // A fragment already under the tag, such as one the FragmentManager restored after
                // a configuration change, is reused rather than added twice.
                if (null == fragment) {
                    SasLog.logDebug(TAG, "Adding new fragment for in-app message.");
                    InAppMessage inAppMessage;
                    // Only the two template strings are supported: the large template uses a
                    // dialog fragment, the small one a SmallInAppFragment.
                    if ("creative.mobileInAppMessage.large".equals(pushData.template))
                        inAppMessage = new InAppDialogFragment();
                    else if ("creative.mobileInAppMessage.small".equals(pushData.template))
                        inAppMessage = new SmallInAppFragment();
                    else {
                        SasLog.logError(TAG, "Unexpected in-app message template: " + pushData.template);
                        state.set(InAppState.IDLE);
                        return;
                    }
                    inAppMessage.setListener(this);

                    Bundle extras = new Bundle();
                    // PushData travels as JSON in the arguments so a recreated fragment can
                    // rebuild it; InAppDialogFragment reads the keys push_data and bmp_parcel back
                    // in onCreateView.
                    extras.putString("push_data", SasCollectorBase.getCollector().getJsonHandler().toJsonString(pushData));
                    extras.putString("bmp_parcel", graphicPath);
                    inAppMessage.setArguments(extras);

                    inAppMessage.attach(fragActivity.getSupportFragmentManager());
                    state.set(InAppState.SHOW);
                } else {
                    SasLog.logDebug(TAG, "Fragment already rendered: " + fragment.getClass().getName());
                    if (fragment instanceof InAppMessage) {
                        ((InAppMessage) fragment).setListener(this);
                        state.set(InAppState.SHOW);
                    } else {
                        SasLog.logError(TAG, "Unexpected fragment class: " + fragment.getClass().getName());
                        state.set(InAppState.IDLE);
                    }
                }
            } else
                try {
                    InAppOverlay prevContent = null;
                    // An overlay may already be on screen, for example when onActivityResumed
                    // re-renders in the same activity; finding it by its stored ID avoids adding a
                    // second one, while a new activity gets a fresh overlay.
                    if (inAppViewId != null)
                        prevContent = currentActivity.findViewById(inAppViewId);

                    if (null == prevContent) {
                        SasLog.logDebug(TAG, "Rendering new non-fragment in-app.");
                        InAppOverlay container = new InAppOverlay(currentActivity, pushData, graphicPath);
                        // The generated view ID is kept so removeInApp and later renders can find
                        // this overlay.
                        inAppViewId = container.getId();
                        container.setInAppActionListener(this);
                        // addContentView places the overlay over the activity's existing content
                        // at full width and height.
                        currentActivity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // Focus lets the overlay's key listener receive BACK, which closes the
                        // message.
                        container.requestFocus();
                        state.set(InAppState.SHOW);
                    } else {
                        SasLog.logDebug(TAG, "Non-fragment in-app already rendered: " + inAppViewId);
                        state.set(InAppState.SHOW);
                    }
                } catch (Exception e) {
                    SasLog.logWarning(TAG, "Failed to render IAM: " + e.getMessage());
                    state.set(InAppState.IDLE);
                }
        else {
            SasLog.logWarning(TAG, "Current Activity is no longer valid, unable to render IAM");
            state.set(InAppState.IDLE);
        }
    }

    /**
     * Builds and posts a system notification: big-picture style when content.graphic names a
     * readable image file, big-text style otherwise. A tap opens the app's launch intent or the
     * delegate's intent, carrying tracking extras. A failure loading app info or the graphic
     * returns without posting.
     */
    private void showNotification(Context context, PushData pushData, String spotId) {

        if (null == context) {
            SasLog.logError(TAG, "Null context passed to showNotification.");
            return;
        }

        // The cast keeps the low 32 bits of the time, e.g. 4294967301 ms gives 5. The value is
        // both the notification ID and the PendingIntent request code, so each notification gets
        // its own intent.
        final int notificationId = (int) System.currentTimeMillis();

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);

        ApplicationInfo appInfo = null;
        int iconId = 0, iconColorId = 0;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The icon falls back to the app icon; a colour of 0 means none is set, and setColor
            // is skipped below.
            iconId = sharedPreferences.getInt("mobile.message.icon.resource", appInfo.icon);
            iconColorId = sharedPreferences.getInt("mobile.message.icon.color.resource", 0);
        } catch (PackageManager.NameNotFoundException e) {
            SasLog.logError(TAG, "Error loading application info: " + e.getMessage());
            return;
        }

        Notification.Builder notBuilder = new Notification.Builder(context);

        Notification.Style style;

        // Here graphic is a local file path; showPushNotification replaces the remote URL with the
        // downloaded path, or clears it on failure, before calling this.
        if (pushData.content.graphic != null && pushData.content.graphic.trim().length() != 0) {
            try (InputStream bmpIn = new FileInputStream(new File(pushData.content.graphic))) {
                Bitmap bitmap = BitmapFactory.decodeStream(bmpIn);
                // A file that cannot be decoded gives a null bitmap, and no notification is
                // posted.
                if (bitmap == null) {
                    SasLog.logError(TAG, "Error loading notification graphic");
                    return;
                }
                // The bitmap serves as both large icon and expanded picture; bigLargeIcon(null)
                // hides the large icon when the notification is expanded.
                style = new Notification.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon((Bitmap) null)
                        .setSummaryText(pushData.content.body);
                notBuilder.setLargeIcon(bitmap);
                if (null != pushData.content.title)
                    ((Notification.BigPictureStyle) style).setBigContentTitle(pushData.content.title);

            } catch (Exception e) {
                SasLog.logError(TAG, "Error loading notification graphic: " + e.getClass().getSimpleName() + " " + e.getMessage());
                return;
            }
        } else {
            style = new Notification.BigTextStyle().bigText(pushData.content.body);
            if (null != pushData.content.title)
                ((Notification.BigTextStyle) style).setBigContentTitle(pushData.content.title);
        }
        notBuilder.setStyle(style);
        notBuilder.setSmallIcon(iconId);
        // Without a title, the application label from the package manager is used.
        if (null != pushData.content.title)
            notBuilder.setContentTitle(pushData.content.title);
        else
            notBuilder.setContentTitle(context.getPackageManager().getApplicationLabel(appInfo));
        notBuilder.setContentText(pushData.content.body);
        notBuilder.setAutoCancel(true);
        notBuilder.setShowWhen(true);
        if (iconColorId != 0)
            notBuilder.setColor(iconColorId);

        // set next Intent
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // check for custom intents
        if (pushData.actions != null && pushData.actions.length != 0 && pushData.actions[0].link != null && SasCollectorBase.getCollector().getMobileMessagingDelegate() != null) {
            // Only the first action's link is offered to the delegate; a null result keeps the
            // default launch intent.
            Intent customIntent = SasCollectorBase.getCollector().getMobileMessagingDelegate().getNotificationIntent(pushData.actions[0].link);
            if (customIntent != null)
                resultIntent = customIntent;
            else
                SasLog.logInfo(TAG, "No Notification Intent provided by MobileMessagingDelegate, notification will open default launch Intent for app");
        }

        // extras identifying the notification and its message (for link tracking)
        resultIntent.putExtra(SASCollectorIntentService.NOTIFICATION_ID_EXTRA, notificationId);
        // The spot ID comes from the caller's event data, and the action extras below also use
        // only the first action.
        resultIntent.putExtra(SASCollectorIntentService.NOTIFICATION_CREATIVE_ID_EXTRA, pushData.creativeId);
        resultIntent.putExtra(SASCollectorIntentService.NOTIFICATION_TASK_ID_EXTRA, pushData.taskId);
        resultIntent.putExtra(SASCollectorIntentService.NOTIFICATION_EVENT_ID_EXTRA, pushData.eventId);
        resultIntent.putExtra(SASCollectorIntentService.NOTIFICATION_SPOT_ID_EXTRA, spotId);
        if (pushData.actions != null && pushData.actions.length > 0) {
            SasLog.logDebug(TAG, "Adding action: %s %s", pushData.actions[0].event, pushData.actions[0].link);
            resultIntent.putExtra(SASCollectorIntentService.NOTIFICATION_ACTION_EVENT_ID_EXTRA, pushData.actions[0].event);
            resultIntent.putExtra(SASCollectorIntentService.NOTIFICATION_ACTION_LINK_EXTRA, pushData.actions[0].link);
        } else
            SasLog.logWarning(TAG, "No actions in message.");

        for (String key : resultIntent.getExtras().keySet())
            SasLog.logDebug(TAG, "Outbound Intent extra: %s=%s", key, resultIntent.getExtras().get(key));

        // The task stack builder gives the opened activity a back stack; FLAG_ONE_SHOT lets the
        // intent fire once, and FLAG_IMMUTABLE stops other apps from changing its extras.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // When relaunch on notification open is disabled, the per-notification PendingIntent is replaced by the
        // factory's, which uses a fixed request code and no task stack.
        if (SasCollectorBase.getCollector().isAppRelaunchDisabledOnNotification())
            resultPendingIntent = new PendingIntentFactory().create(context, resultIntent);

        notBuilder.setContentIntent(resultPendingIntent);
        // The channel is applied just before build; when it cannot be set, the notification is
        // posted anyway.
        ensureChannel(context, notBuilder);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(
                notificationId,
                notBuilder.build());
    }

    @Override
    public void onError(String errorMessage) {
        // After a download failure pushData stays set, but nothing renders: onActivityResumed acts
        // only in SHOW, and the next showInApp replaces it.
        state.set(InAppState.IDLE);
    }

    @Override
    public void onSuccess(String savedFilePath) {
        // The path is stored before the render is posted so renderInApp, running later on the UI
        // thread, passes it to the view.
        graphicPath = savedFilePath;
        SasCollectorBase.getCollector().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // onDismiss or onAction may have cleared pushData before this runnable runs.
                    if (null == pushData) {
                        SasLog.logWarning(TAG, "In-app data no longer valid, unable to render.");
                        return;
                    }
                    renderInApp();
                } catch (Exception exc) {
                    SasLog.logError(TAG, "Error rending in-app in UI thread: " + exc.getMessage());
                    state.set(InAppState.IDLE);
                }
            }
        });
        // The event data is read here, right after posting, from the pushData that is still
        // current.
        SasCollector.getInstance().addAppEvent("spot_viewable", getEventData());
    }

    @Override
    public void onDismiss() {
        // The finally block resets all message state even when the delegate or event call throws,
        // so a failing callback cannot leave the controller outside IDLE.
        SasLog.logDebug(TAG, "In-app message dismissed.");
        try {
            if (pushData != null) {
                if (SasCollector.getInstance().getMobileMessagingDelegate() != null)
                    SasCollector.getInstance().getMobileMessagingDelegate().onInAppDismissed();
                Map eventData = getEventData();
                SasCollector.getInstance().addAppEvent(pushData.dismissEvent, eventData);
            } else
                SasLog.logError(TAG, "Unexpected in-app message dismiss, no current push data.");
        } finally {
            pushData = null;
            graphicPath = null;
            inAppViewId = null;
            state.set(InAppState.IDLE);
        }
    }

    /**
     * Returns an empty map when no message is current. spot_id joins the application ID and the template,
     * e.g. "abc" and "creative.mobileInAppMessage.small" give
     * "abc_creative.mobileInAppMessage.small".
     */
    public Map getEventData() {
        // A raw mutable map is returned so callers such as onAction can add keys like uri.
        Map eventData = new HashMap();
        if (pushData != null) {
            eventData.put("creative_id", pushData.creativeId);
            eventData.put("task_id", pushData.taskId);
            eventData.put("spot_id", String.format("%s_%s", SasCollector.getInstance().getApplicationId(), pushData.template));
            eventData.put("event_id", pushData.eventId);
        } else {
            SasLog.logError(TAG, "Unable to gather event data, current PushData not available.");
        }
        return eventData;
    }

    @Override
    public void onAction(InAppMessageView sender, String actionEventId, String actionLink) {
        // The action event carries the message's event data plus the tapped link; as in onDismiss,
        // state is reset in finally whatever the callbacks do.
        SasLog.logDebug(TAG, "In-app message action: " + actionEventId + " " + actionLink);
        try {
            Map eventData = getEventData();
            eventData.put("uri", actionLink);
            SasCollector.getInstance().addAppEvent(actionEventId, eventData);
            if (SasCollector.getInstance().getMobileMessagingDelegate() != null)
                SasCollector.getInstance().getMobileMessagingDelegate().onLinkOpened(actionLink, MessagingDelegate.MessageType.IN_APP_MESSAGE);
        } finally {
            pushData = null;
            graphicPath = null;
            inAppViewId = null;
            state.set(InAppState.IDLE);
       }
    }

    public boolean showInApp(Context context, PushData pushData, String spotId) {

        // Only one message at a time: requests made during DOWNLOADING or SHOW are refused with
        // false.
        if (state.get() != InAppState.IDLE) {
            SasLog.logWarning(TAG, "Ignoring in-app message request, IAM state is " + state.get());
            return false;
        }

        // The in-app path needs a current activity, content and a graphic URL; the graphic is
        // downloaded first and rendering waits for onSuccess or onError.
        if (SasCollectorBase.getCollector().getCurrentActivity() != null && pushData.content != null && pushData.content.graphic != null) {
            this.pushData = pushData; // wait for it to download
            state.set(InAppState.DOWNLOADING);
            // The download runs on the collector's executor with this controller as its callback.
            SasCollectorBase.getCollector().getExecutor().execute(new RemoteImageDownloader(this.pushData.content.graphic, this));
            return true;
        } else {
            SasLog.logInfo(TAG, "No current activity, unable to show mobile message");
            return false;
        }
    }

    public void showPushNotification(final Context context, final PushData pushData, final Map eventData) {

        // Notifications are shown only when no activity is current; while an activity is current
        // the message is ignored.
        if (SasCollectorBase.getCollector().getCurrentActivity() == null) {
            // A non-blank graphic is downloaded first. On error the graphic is cleared so
            // showNotification falls back to big-text style; on success it is replaced by the
            // local path. Both callbacks use the application context.
            if (pushData.content.graphic != null && pushData.content.graphic.trim().length() > 0)
                SasCollectorBase.getCollector().getExecutor().execute(new RemoteImageDownloader(pushData.content.graphic, new RemoteImageDownloader.DownloadCallback() {
                    @Override
                    public void onError(String errorMessage) {
                        SasLog.logError(TAG, "Error during notification graphic download: " + errorMessage);
                        pushData.content.graphic = null;
                        String spotId = (String) eventData.get("spot_id");
                        showNotification(SasCollectorBase.getCollector().getApplication(), pushData, spotId);
                    }
                    @Override
                    public void onSuccess(String savedFilePath) {
                        pushData.content.graphic = savedFilePath;
                        String spotId = (String) eventData.get("spot_id");
                        showNotification(SasCollectorBase.getCollector().getApplication(), pushData, spotId);
                    }
                }));
            else {
                String spotId = (String) eventData.get("spot_id");
                showNotification(context, pushData, spotId);
            }
            // The caller's map gets the platform added, and spot_viewable is sent right away
            // without waiting for the download.
            eventData.put("mobile_platform", DeviceInfo.getPlatform());
            SasCollectorBase.getCollector().sendEvent(new SpotEvent("spot_viewable", eventData), MobileEvent.SessionIndicator.NO_NEW_SESSION);
        } else
            SasLog.logDebug(TAG, "Ignoring push notification, app is in focus.");
    }

    public void onActivityPaused(Activity activity) {
        // Configuration changes such as rotation keep the message; otherwise it is removed only
        // when the property dismiss.in-app.on.activity.pause parses as true, which defaults to
        // false.
        if (!activity.isChangingConfigurations()) {
            String property = SasCollectorBase.getCollector().getProperty("dismiss.in-app.on.activity.pause", Boolean.FALSE.toString());
            if (Boolean.parseBoolean(property))
                removeInApp();
        } else
            SasLog.logDebug(TAG, "Configuration change.");
    }

    public void onActivityResumed(Activity activity) {
        // After a resume a shown message is rendered again; renderInApp reuses an existing
        // fragment or overlay, or creates one in a new activity.
        if (state.get() == InAppState.SHOW && pushData != null)
            renderInApp();
    }
}
