/*
 * Follows the app's activity lifecycle to tell when the app comes to the foreground or leaves it,
 * and to record notification click-throughs. Started and stopped callbacks move a shared counter
 * of visible activities. The first start sends a "focus" event and starts location monitoring, and
 * the last stop sends "defocus" and clears the current activity. Created and post-resumed
 * callbacks read notification extras from the activity's intent, send the click through
 * trackNotificationAction, and remove the extras. Paused and resumed events are forwarded to the
 * collector's push helper.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.collector.SasLog;

public class ActivityTracker
    implements Application.ActivityLifecycleCallbacks {

    private final String tag = ActivityTracker.class.getSimpleName();

    /**
     * Starts true so that ignoreNextActivityLoad takes effect even before any activity has
     * started; it is set false only when the count of started activities drops to zero.
     */
    private boolean                  inForeground       = true;
    /**
     * Set by ignoreNextActivityLoad; while it is set, onActivityStarted and onActivityStopped
     * leave the counter unchanged, and only onActivityStarted clears it.
     */
    private boolean ignoreNextLoad = false;
    /**
     * Number of started, not yet stopped activities; for example A starts (1, focus), B starts
     * (2), A stops (1), B stops (0, defocus).
     */
    private AtomicInteger            foregroundCount    = new AtomicInteger();
    /**
     * The most recently started or resumed activity, reset to null when the last started activity
     * stops.
     */
    private Activity currentActivity = null;

    /**
     * The context argument is not used.
     */
    public ActivityTracker(Context context) {

    }
    /**
     * Builds the event context only from non-null values, so a missing creative, task, spot or
     * link leaves its key out; without an action event id nothing is sent and only a warning is
     * logged.
     */
    private void trackNotificationAction(String actionEventId, String creativeId, String taskId, String spotId, String link) {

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

            //Register click through event.
            SasCollectorBase.getCollector().sendNamedEvent(actionEventId, context);
        } else {
            SasLog.logWarning(this.tag, "No action event specified.");
        }
    }

    public Activity getCurrentActivity() {

        return this.currentActivity;
    }

    /**
     * Takes effect only while the app is counted as being in the foreground.
     */
    public void ignoreNextActivityLoad() {
        if (inForeground) {
            SasLog.logDebug(tag, "Ignoring next activity load.");
            ignoreNextLoad = true;
        }
    }

    /**
     * With fromStart the counter is reset to zero before onActivityStarted runs, so it reaches 1
     * and the focus handling of a fresh start runs again.
     */
    public void resumeActivity(Activity activity, boolean fromStart) {

        this.currentActivity = activity;
        if (fromStart) {
            foregroundCount.set(0);
            onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        SasLog.logDebug(tag, "Activity created: %s", activity.getLocalClassName());
        // Unlike onActivityPostResumed, this path does not wait for the collector to be
        // initialized before tracking.
        Intent intent = activity.getIntent();
        // A click-through is recognized by NOTIFICATION_ID_EXTRA. It is removed after tracking, so
        // onActivityPostResumed, which checks the same extra, does not count the click again.
        if (intent != null && intent.hasExtra(SASCollectorIntentService.NOTIFICATION_ID_EXTRA)) {
            SasLog.logDebug(tag, "Notification click through Activity started for notification: " + intent.getIntExtra(SASCollectorIntentService.NOTIFICATION_ID_EXTRA, 0));
            String link = intent.getStringExtra(SASCollectorIntentService.NOTIFICATION_ACTION_LINK_EXTRA);
            trackNotificationAction(
                    intent.getStringExtra(SASCollectorIntentService.NOTIFICATION_ACTION_EVENT_ID_EXTRA),
                    intent.getStringExtra(SASCollectorIntentService.NOTIFICATION_CREATIVE_ID_EXTRA),
                    intent.getStringExtra(SASCollectorIntentService.NOTIFICATION_TASK_ID_EXTRA),
                    intent.getStringExtra(SASCollectorIntentService.NOTIFICATION_SPOT_ID_EXTRA),
                    link
            );
            intent.removeExtra(SASCollectorIntentService.NOTIFICATION_ID_EXTRA);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        SasLog.logDebug(tag, "Activity destroyed: %s", activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {

        SasLog.logDebug(tag, "Activity paused: %s", activity.getLocalClassName());
        // The push helper gets both pauses and resumes (see onActivityResumed), so it can follow
        // which activity is on screen.
        SasCollectorBase.getCollector().getPushHelper().onActivityPaused(activity);
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        // Until the collector is initialized the extras are left on the intent, so a resume after
        // initialization can still track the click.
        if (SasCollectorBase.getCollector().isInitialized()) {
            if (activity.getIntent() != null && activity.getIntent().hasExtra(SASCollectorIntentService.NOTIFICATION_ID_EXTRA)) {

                SasLog.logDebug(tag, "Notification click through Activity resumed for notification: " + activity.getIntent().getIntExtra(SASCollectorIntentService.NOTIFICATION_ID_EXTRA, 0));

                String link = activity.getIntent().getStringExtra(SASCollectorIntentService.NOTIFICATION_ACTION_LINK_EXTRA);
                String actionEventId = activity.getIntent().getStringExtra(SASCollectorIntentService.NOTIFICATION_ACTION_EVENT_ID_EXTRA);
                String creativeId = activity.getIntent().getStringExtra(SASCollectorIntentService.NOTIFICATION_CREATIVE_ID_EXTRA);
                String taskId = activity.getIntent().getStringExtra(SASCollectorIntentService.NOTIFICATION_TASK_ID_EXTRA);
                String spotId = activity.getIntent().getStringExtra(SASCollectorIntentService.NOTIFICATION_SPOT_ID_EXTRA);
                trackNotificationAction(
                        actionEventId,
                        creativeId,
                        taskId,
                        spotId,
                        link
                );
                // Every notification extra is removed, so a later resume of the same activity
                // finds no notification id and sends nothing.
                activity.getIntent().removeExtra(SASCollectorIntentService.NOTIFICATION_ID_EXTRA);
                activity.getIntent().removeExtra(SASCollectorIntentService.NOTIFICATION_ACTION_LINK_EXTRA);
                activity.getIntent().removeExtra(SASCollectorIntentService.NOTIFICATION_ACTION_EVENT_ID_EXTRA);
                activity.getIntent().removeExtra(SASCollectorIntentService.NOTIFICATION_CREATIVE_ID_EXTRA);
                activity.getIntent().removeExtra(SASCollectorIntentService.NOTIFICATION_TASK_ID_EXTRA);
                activity.getIntent().removeExtra(SASCollectorIntentService.NOTIFICATION_SPOT_ID_EXTRA);
                activity.getIntent().removeExtra(SASCollectorIntentService.NOTIFICATION_ACTION_EVENT_ID_EXTRA);
                activity.getIntent().removeExtra(SASCollectorIntentService.NOTIFICATION_ACTION_LINK_EXTRA);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        SasLog.logDebug(tag, "Activity resumed: %s", activity.getLocalClassName());
        SasCollectorBase.getCollector().getPushHelper().onActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        SasLog.logDebug(tag, "Activity save instance state: %s", activity.getLocalClassName());

    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
        SasLog.logDebug(tag, "Activity started: " + activity.getLocalClassName());
        if (!ignoreNextLoad) {
            // Only the step from 0 to 1 counts as entering the foreground; further starts while
            // another activity is visible just raise the count.
            if (foregroundCount.incrementAndGet() == 1) {
                SasCollectorBase.getCollector().startLocationMonitor(activity);
                inForeground = true;
                // When focus tracking is disabled the event is skipped, but location monitoring
                // has already been started.
                if (!SasCollectorBase.getCollector().isFocusTrackingDisabled())
                    SasCollectorBase.getCollector().sendNamedEvent("focus", null);
            }
            SasLog.logDebug(tag, "Foreground counter : " + foregroundCount.get());
        } else {
            SasLog.logDebug(tag, "Ignoring due to activity reload.");
            // Clearing the flag here limits the skip to a single start.
            ignoreNextLoad = false;
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        SasLog.logDebug(tag, "Activity stopped: " + activity.getLocalClassName());
        if (!ignoreNextLoad) {
            // If the count is already zero the get() check short-circuits, so the counter never
            // goes below zero and the stop still counts as leaving the foreground.
            if (foregroundCount.get() == 0 || foregroundCount.decrementAndGet() == 0) {
                this.currentActivity = null;
                inForeground = false;
                if (!SasCollectorBase.getCollector().isFocusTrackingDisabled())
                    SasCollectorBase.getCollector().sendNamedEvent("defocus", null);
            }
            SasLog.logDebug(tag, "Foreground counter : " + foregroundCount.get());
        } else {
            SasLog.logDebug(tag, "Ignoring due to activity reload.");
        }
    }
}
