package app.tasks;

import android.content.Context;
import android.location.Location;

import app.collector.SasLog;
import app.geofence.GeofenceManager;
import app.identity.IdentityServiceLocator;
import app.identity.TagServerClient;
import com.ralnoro.mkt.mobile.sdk.SasCollector;
import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;
import com.ralnoro.mkt.mobile.sdk.domain.GeofenceContainer;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for updating the active geofences that the device watches
 * in the background, based on the given location.
 */
public class GeofenceRefresher extends BackgroundTask {

    private final String tag = GeofenceRefresher.class.getSimpleName();

    private Location location;
    private Context context;

    /**
     * Instantiates a background geofence refresher.
     */
    public GeofenceRefresher(Context context, Location location) {
        // init
        this.location = location;
        this.context = context;
    }

    @Override
    public void run() {
        // create the identityClient
        TagServerClient client = IdentityServiceLocator.getClient();

        // Beacon scanning is disabled before the Play Services check, so it happens even when
        // geofences are skipped. A null location throws below and is only logged.
        try {
            ((SasCollectorBase) SasCollector.getInstance()).disableBeaconScan();

            // if google play is not available, skip the geofence refresh
            if(SasCollectorBase.getCollector().getEnvironment().hasPlayServices()) {

                // get the geofence container from the server
                GeofenceContainer container = client.getGeofences(location.getLatitude(), location.getLongitude());

                // handle the geofences...
                if(container != null) {
                    // create a transient collection of geofences
                    List<SimpleGeofence> fences = new ArrayList<SimpleGeofence>();

                    // add the regions to the list of fences
                    if(container.getRegions() != null) {
                        // Regions go in before the bounding region, so the INDEX fence, when
                        // present, is last; if both are null, setFences gets an empty array.
                        for (SimpleGeofence fence : container.getRegions()) {
                            fences.add(fence);
                        }
                    }

                    // add the bounding region to the list of fences
                    if(container.getBoundingRegion() != null) {

                        // The ID is changed on the container's own object, replacing whatever ID
                        // the server sent.
                        container.getBoundingRegion().setId("INDEX");
                        fences.add(container.getBoundingRegion());
                    }

                    (new GeofenceManager()).setFences(context, fences.toArray(new SimpleGeofence[0]));
                }
                else {
                    SasLog.logDebug(tag, "No geofences available for this app.");
                }
            }
            else {
                SasLog.logWarning(tag, "Play services not available, geofences will not be queried.");
            }
        }
        catch(Throwable err) {
            // Throwable is caught so no failure escapes run(); it is logged twice, as plain text
            // and as a tagged error.
            SasLog.logError(tag, "Error refreshing geofences: " + err.getLocalizedMessage());
            SasLog.logTaggedError(tag, "Refreshing Geofences", err);
        }
    }
}
