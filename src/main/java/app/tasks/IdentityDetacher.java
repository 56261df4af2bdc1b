/*
 * Runnable that removes the device's identity on the tag server through
 * TagServerClient.deleteDevice. When asked, and unless focus tracking is disabled, it then forces
 * a new session by marking it as the first one and sending a "focus" SpotEvent. The outcome goes
 * to the optional DetachCallback: true after all steps finish, false when any step throws.
 */
package app.tasks;

import android.util.Log;

import app.identity.IdentityServiceLocator;
import app.identity.TagServerClient;
import com.ralnoro.mkt.mobile.sdk.SasCollector;
import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;
import com.ralnoro.mkt.mobile.sdk.SpotEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;

public class IdentityDetacher extends BackgroundTask {

    private final String tag = IdentityDetacher.class.getSimpleName();

    private SasCollector.DetachCallback identityListener;

    private String identityKey;
    private boolean startNewSession;
    /**
     * Passed unchanged as the second argument of deleteDevice.
     */
    private boolean crossChannel;

    public IdentityDetacher(String identityKey, boolean startNewSession, SasCollector.DetachCallback identityListener, boolean crossChannel) {
        this.identityListener = identityListener;
        this.identityKey = identityKey;
        this.startNewSession = startNewSession;
        this.crossChannel = crossChannel;
    }
    
    @Override
    public void run() {
        // create the identityClient
        TagServerClient client = IdentityServiceLocator.getClient();

        // Because onResult(true) sits inside this try, an exception thrown by the callback reaches
        // the catch, and the callback then receives false as well.
        try {
            // detach the device
            client.deleteDevice(identityKey, crossChannel);

            // if the user specified that a session should be started...
            if(startNewSession && !SasCollectorBase.getCollector().isFocusTrackingDisabled()) {
                // start a new session
                SasCollectorBase.getCollector().getSession().setFirstSession(true);

                SpotEvent spotEvent = new SpotEvent("focus", null);
                SasCollectorBase.getCollector().sendEvent(spotEvent, MobileEvent.SessionIndicator.FORCE_NEW_SESSION);
            }

            // execute the callback (if one was provided)
            if(identityListener != null)
                identityListener.onResult(true);
        }
        catch (Throwable err) {
            Log.e(tag, "Error detaching identity: " + err.getLocalizedMessage());
            if(identityListener != null) {
                identityListener.onResult(false);
            }
        }

    }
}
