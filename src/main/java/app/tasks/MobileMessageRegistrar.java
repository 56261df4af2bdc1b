/*
 * A background task that sends the push token, device id and application id to the tag server in
 * one updateToken call. It then tells the callback whether that call returned without an
 * exception.
 */
package app.tasks;

import com.ralnoro.mkt.mobile.sdk.SasCollector;

import app.collector.SasLog;
import app.identity.IdentityServiceLocator;

/**
 * Registers the device's push token with the tag server and reports the outcome to an optional
 * callback.
 */
public class MobileMessageRegistrar extends BackgroundTask {

    private final String tag = MobileMessageRegistrar.class.getSimpleName();

    private String token;
    private String deviceId;
    private String applicationId;
    private SasCollector.MobileMessageCallback callback;

    public MobileMessageRegistrar(String token, String deviceId, String applicationId, SasCollector.MobileMessageCallback callback) {
        this.token = token;
        this.deviceId = deviceId;
        this.applicationId = applicationId;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean registered;
        try {
            IdentityServiceLocator.getClient().updateToken(deviceId, token, applicationId);
            registered = true;
        } catch (Exception err) {
            SasLog.logError(tag, "Error registering push token: " + err.getMessage());
            registered = false;
        }
        // The callback is optional and runs on the thread executing this task. An exception it
        // throws is logged rather than escaping the task.
        if (callback != null) {
            try {
                callback.onResult(registered);
            } catch (Exception err) {
                SasLog.logError(tag, "callback exception: " + err.getMessage());
            }
        }
    }
}
