/*
 * Handles geofence broadcasts. It checks its own action, decodes the GeofencingEvent and requires
 * an initialized collector before acting. Then it goes through each triggering fence. The fence
 * with request id INDEX matters only on exit, when a GeofenceRefresher task runs with the
 * triggering location. Every other fence becomes a geofence_enter or geofence_exit named event
 * that carries its request id.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.Map;

import app.collector.SasLog;
import app.tasks.GeofenceRefresher;

/**
 * Receives the geofence transitions that GeofenceManager registers for. Leaving the bounding
 * region ("INDEX") fetches the fences around the new location; entering or leaving any other
 * region is sent as an event.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {
    private static final String TAG = "GeofenceTransitionReceiver";

    /**
     * The action is built from the class name. The intent that registers the fences must carry
     * this same string, or onReceive ignores the broadcast.
     */
    public static final String ACTION = GeofenceTransitionReceiver.class.getName() + ".geofenceTransition";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent can return null for an intent without geofencing data. That case and an event
        // with an error code are both logged and dropped.
        if (event == null || event.hasError()) {
            SasLog.logError(TAG, "Geofence error: " + (event == null ? "no event" : event.getErrorCode()));
            return;
        }
        SasCollectorBase collector = SasCollectorBase.getCollector();
        // A transition that arrives before the collector is initialized is dropped, not queued.
        if (!collector.isInitialized() || event.getTriggeringGeofences() == null) {
            SasLog.logWarning(TAG, "Discarding geofence transition.");
            return;
        }
        int transition = event.getGeofenceTransition();
        for (Geofence fence : event.getTriggeringGeofences()) {
            if ("INDEX".equals(fence.getRequestId())) {
                if (transition == Geofence.GEOFENCE_TRANSITION_EXIT && event.getTriggeringLocation() != null) {
                    // The task is given the application context rather than the receiver's
                    // context.
                    SasCollectorBase.runTask(new GeofenceRefresher(context.getApplicationContext(), event.getTriggeringLocation()));
                }
            } else {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("geofence_id", fence.getRequestId());
                // Any transition other than ENTER, including DWELL, is reported as geofence_exit.
                collector.sendNamedEvent(transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "geofence_enter" : "geofence_exit", attributes);
            }
        }
    }
}
