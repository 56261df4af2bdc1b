/*
 * Keeps a list of circular geofences registered with the Play services geofencing client,
 * persisted as encrypted JSON in preferences. setFences is the entry point. It checks for Play
 * services, and if the in-memory list is empty it loads the stored list. It removes those fences
 * by id and then registers the new list. Finally it stores the new list, or deletes the stored
 * entry when the list is empty. The fences field and the stored value are updated together, so
 * both name the list last handed to registration.
 */
package app.geofence;

import app.collector.EncryptedPreferences;
import app.collector.SasLog;

import com.google.android.gms.tasks.OnCompleteListener;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;
import com.ralnoro.mkt.mobile.sdk.domain.AppEnvironment;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.GeofenceTransitionReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Geofence management class.
 * Handles persistence, registration, and de-registration of geofence regions.
 */
public class GeofenceManager {
    public static final String TAG = "GeofenceManager";
    /**
     * Preference key under which the JSON array of fences is kept encrypted.
     */
    private static final String FENCES_KEY = "geofences.enc";

    /**
     * An empty array means either nothing is registered or nothing has been read yet. setFences
     * reloads from storage in that case.
     */
    private SimpleGeofence[] fences;
    private JsonHandler json;

    public GeofenceManager() {
        this.fences = new SimpleGeofence[0];
        this.json = new JsonHandler();
    }

    /**
     * Register the list of fences.
     *
     * @param context Android context
     * @param list    List of fences.
     */
    private void registerFences(final Context context, SimpleGeofence[] list) {
        SasLog.logDebug(TAG, "Registering " + list.length + " regions.");

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Optional responsiveness setting. A null value leaves the Play services default in place
        // for every fence.
        Integer responsiveness = SasCollectorBase.getCollector().getIntegerProperty("geofence.responsiveness", null);
        for (SimpleGeofence fence : list) {
            builder.addGeofence(buildGeofence(fence, responsiveness));
        }
        // A device already inside a fence at registration time gets an enter transition right
        // away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
        intent.setAction(GeofenceTransitionReceiver.ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls. It is
        // mutable so the location service can add transition details to the intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        GeofencingClient client = LocationServices.getGeofencingClient(context);
        // Registration runs asynchronously. Its outcome is only logged, and no field or stored
        // value depends on it.
        Task<Void> task = client.addGeofences(builder.build(), pendingIntent);
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    SasLog.logDebug(TAG, "Geofence registration complete.");
                } else {
                    if (task.getException() != null) {
                        SasLog.logError(TAG, "Error adding geofences: (" + task.getException().getClass().getSimpleName() + ") " + task.getException().getMessage());
                    } else {
                        SasLog.logError(TAG, "Error adding geofences.");
                    }
                }
            }
        });
    }

    /**
     * Build a Geofence from a SimpleGeofence.
     */
    private Geofence buildGeofence(SimpleGeofence fence, Integer responsiveness) {
        Geofence.Builder builder = new Geofence.Builder();
        // The fence id becomes the request id, which setFences later passes to removeGeofences to
        // remove exactly these fences.
        builder.setRequestId(fence.getId())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(fence.getLatitude(), fence.getLongitude(), fence.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE);
        if (responsiveness != null) {
            builder.setNotificationResponsiveness(responsiveness);
        }
        return builder.build();
    }

    /**
     * Remove all registered fences.
     *
     * @param context Android context
     */
    public void removeAllFences(Context context) {
        // An empty list still runs the removal step. The stored entry is then deleted and nothing
        // new is registered.
        setFences(context, new SimpleGeofence[0]);
    }

    /**
     * Remove existing fences and set fences to a new list.
     *
     * @param newFences The new list of fences to register.
     * @param context   Android context
     */
    public void setFences(final Context context, final SimpleGeofence[] newFences) {

        AppEnvironment environment = SasCollectorBase.getCollector().getEnvironment();
        // Returns without touching either the in-memory list or the stored list.
        if (environment == null || !environment.hasPlayServices()) {
            SasLog.logInfo(TAG, "Play services not available, unable to set geofences");
            return;
        }

        // Read geofence array from preferences.
        if (this.fences.length == 0) {
            // Reached only while the in-memory list is empty. If no value is stored or parsing
            // yields null, the list stays empty and the no-removal branch runs.
            String data = EncryptedPreferences.getInstance().getDecryptedPreference(context, FENCES_KEY, null);
            if (data != null) {
                SimpleGeofence[] readFences = (SimpleGeofence[]) this.json.fromJsonString(data, SimpleGeofence[].class);
                if (readFences != null) {
                    SasLog.logDebug(TAG, "Read " + readFences.length + " fences from persistence.");
                    this.fences = readFences;
                }
            }
        }

        // Remove all current geofences before registering new ones.
        if (this.fences.length > 0) {
            // Collects the ids of the previously registered fences, as set by buildGeofence's
            // request id.
            final List<String> list = new ArrayList<>();
            for (SimpleGeofence fence : this.fences) {

                list.add(fence.getId());
            }
            SasLog.logDebug(TAG, "Removing " + list.size() + " existing fences.");
            GeofencingClient client = LocationServices.getGeofencingClient(context);
            // Removal is asynchronous, and the fences field keeps the old list until the listener
            // runs. A second call made before then reads and removes the same old ids again.
            Task<Void> task = client.removeGeofences(list);
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // The new fences are registered only after removal succeeds, so old and
                        // new regions are never requested together here.
                        fences = new SimpleGeofence[0];
                        if (newFences != null && newFences.length > 0) {
                            // Registration is only started here. The field and storage are updated
                            // without waiting for its result.
                            registerFences(context, newFences);
                            fences = newFences;
                            String value = json.toJsonString(fences);
                            EncryptedPreferences.getInstance().putEncryptedPreference(context, FENCES_KEY, value);
                        } else {
                            EncryptedPreferences.getInstance().removePreference(context, FENCES_KEY);
                            SasLog.logDebug(TAG, "List of new fences is empty.");
                        }
                    } else {
                        // On failure the old list stays in memory and in storage, so the next
                        // setFences call tries to remove it again.
                        if (task.getException() != null) {
                            SasLog.logError(TAG, "Error clearing fences: (" + task.getException().getClass().getSimpleName() + ") " + task.getException().getMessage());
                        } else {
                            SasLog.logError(TAG, "Error clearing fences.");
                        }
                    }
                }
            });
        } else {
            SasLog.logDebug(TAG, "No existing fences to remove.");
            // Same steps as the success listener, but run synchronously because nothing needs
            // removing.
            this.fences = new SimpleGeofence[0];
            // A null or empty new list deletes the stored entry instead of writing one.
            if (newFences != null && newFences.length > 0) {
                registerFences(context, newFences);
                this.fences = newFences;
                String value = json.toJsonString(this.fences);
                EncryptedPreferences.getInstance().putEncryptedPreference(context, FENCES_KEY, value);
            } else {
                EncryptedPreferences.getInstance().removePreference(context, FENCES_KEY);
                SasLog.logDebug(TAG, "List of new fences is empty.");
            }
        }
    }
}
