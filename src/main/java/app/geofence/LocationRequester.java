/*
 * Obtains at most one location fix per instance and hands it on. A GPS fix under a minute old goes
 * to a GeofenceRefresher task. A fresh network fix that is accurate to under 50 meters is sent to
 * SASCollectorIntentService as the "location" extra. Otherwise one update is requested from the
 * best enabled provider and delivered to that same service. requestLocationUpdate applies the
 * gating checks and fetchLocation picks the source.
 */
package app.geofence;

import app.collector.SasLog;
import app.tasks.GeofenceRefresher;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateUtils;

import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;

/**
 * Location requester.
 */
public class LocationRequester {
    private static final String TAG = "LocationRequester";
    /**
     * Stays true until the first call passes every check in requestLocationUpdate. After that,
     * every later call returns early, even when fetchLocation found no location.
     */
    private boolean firstRun;

    /**
     * Constructor for location requester
     */
    public LocationRequester() {
        this.firstRun = true;
    }

    /**
     * Attempt to acquire a single location update.
     */
    private void fetchLocation(Context context) {
        // Checks permission again against the current activity. When there is no activity, this
        // check is skipped and the fetch goes ahead.
        Context activity = SasCollectorBase.getCollector().getCurrentActivity();
        if (activity != null) {
            if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                SasLog.logError(TAG, "Location permission not granted, unable request location update.");
                return;
            }
        }

        SasLog.logDebug(TAG, "Requesting location update via location manager.");
        // The same intent serves both the cached network fix and the pending single-update
        // request.
        Intent intent = new Intent(context, SASCollectorIntentService.class);
        intent.setAction(SASCollectorIntentService.LOCATION_UPDATE_ACTION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // If we have a very recent location (less than 1 minute old), use it.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The age test is strict. A fix taken 30,000 ms ago is used, while one taken 60,000 ms ago
        // is not, since MINUTE_IN_MILLIS is 60,000.
        if (location != null && System.currentTimeMillis() - location.getTime() < DateUtils.MINUTE_IN_MILLIS) {
            SasLog.logDebug(TAG, "Using cached GPS location: " + location.getAccuracy());
            // A cached GPS fix bypasses the intent service and goes straight to the refresher
            // task.
            SasCollectorBase.runTask(new GeofenceRefresher(context, location));
        } else {

            // If our network location is very recent (less than 1 minute old) and high-accuracy, use it.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The network fix must also be fresher than one minute and report under 50 meters of
            // accuracy. For example, a 40 m fix from 20 s ago is used, while an 80 m fix falls
            // through to a new request.
            if (location != null && System.currentTimeMillis() - location.getTime() < DateUtils.MINUTE_IN_MILLIS && location.getAccuracy() < 50) {
                SasLog.logDebug(TAG, "Using cached Network location: " + location.getAccuracy());
                intent.putExtra("location", location);
                context.startService(intent);
            } else {


                // No suitable cached location. Get a new one.
                Criteria criteria = new Criteria();
                // Criteria has no requirements set, and passing true limits the choice to enabled
                // providers. A null result means none is enabled.
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    SasLog.logDebug(TAG, "Best provider is " + provider);
                    // Mutable so the location manager can attach the new location to the intent
                    // before it starts the service.
                    PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_MUTABLE);
                    locationManager.requestSingleUpdate(criteria, pendingIntent);
                } else {
                    SasLog.logWarning(TAG, "No location provider available.");
                }
            }
        }
    }

    /**
     * Request a single location update from the system.
     * If we currently have a highly-accurate cached location, use it instead.
     *
     * @param context Android context
     */
    public void requestLocationUpdate(Context context) {
        // A null context returns before firstRun is cleared, so a later call can still proceed.
        if (context == null) {
            SasLog.logError(TAG, "Null context provided to requestLocationUpdate");
            return;
        }

        if (!firstRun) {
            SasLog.logDebug(TAG, "App is already resident, no location update.");
            return;
        }

        // The service must be registered because every path except the cached GPS fix delivers the
        // location to it.
        if (!SasCollectorBase.getCollector().getEnvironment().hasSDKIntentService()) {
            SasLog.logError(TAG, "SASCollectorIntentService is not registered, unable to request location update.");
            return;
        }

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SasLog.logError(TAG, "ACCESS_FINE_LOCATION permission is not granted, unable to request location update.");
            return;
        }

        // Cleared before fetching, so any later call is skipped even if fetchLocation returns
        // without a location.
        this.firstRun = false;
        fetchLocation(context);
    }

}
