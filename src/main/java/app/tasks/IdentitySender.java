package app.tasks;

import android.content.Context;
import android.util.Log;

import app.identity.IdentityServiceLocator;
import app.identity.TagServerClient;
import com.ralnoro.mkt.mobile.sdk.DeviceInfo;
import com.ralnoro.mkt.mobile.sdk.SasCollector;
import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;

import java.util.Map;

/**
 *  A background class that sends the identity information to the external server.
 */
public class IdentitySender extends BackgroundTask {

    private final String tag = IdentitySender.class.getSimpleName();

    private Context context;
    private SasCollector.IdentityCallback callback;
    private String value;
    private String deviceId;
    private String type;

    /**
     * This constructor leaves callback null; the public constructor sets it after delegating here.
     */
    private IdentitySender(Context context, String value, String identityType, String deviceId) {
        this.context = context;
        this.value = value;
        this.type = identityType;
        this.deviceId = deviceId;
    }

    /**
     * Creates a new sender that executes the provided callback on completion.
     * @param context - the app context
     * @param value - the identity value
     * @param identityType - the type of identity
     * @param deviceId - the device ID
     * @param callback - the callback to execute on completion.
     */
    public IdentitySender(Context context, String value, String identityType, String deviceId, SasCollector.IdentityCallback callback) {
        this(context, value, identityType, deviceId);
        this.callback = callback;
    }

    @Override
    public void run() {
        // create the identityClient
        TagServerClient client = IdentityServiceLocator.getClient();

        try {
            // build the map of device variables
            Map<String, Object> deviceVariables = DeviceInfo.getDeviceInfo(context);

            IdentityData identityData = new IdentityData();
            identityData.setType(type);
            identityData.setValue(value);
            // A failure while reading collector or session state here goes to the generic catch
            // below and reports false.
            identityData.setAppId(SasCollector.getInstance().getApplicationId());
            identityData.setLoadId(SasCollectorBase.getCollector().getSession().getCurrentLoadId());
            identityData.setVariables(deviceVariables);

            // send the request
            client.postIdentity(deviceId, identityData);

            // execute the callback in a separate try/catch block, so that its exceptions
            // are not handled as remote client exceptions.
            try {
                if (null != callback) {
                    callback.onResult(true);
                }
            } catch (Exception callbackException) {
                Log.e(tag, "callback exception: " + callbackException.getLocalizedMessage());
            }
        }

        // handle a remote request exception
        catch(MidtierServicesException err) {
            Log.e(tag, "Error sending identity: " + err.getLocalizedMessage());

            // getError() must be non-null: this code sits outside the try, so a
            // NullPointerException here escapes run() with no callback call.
            int statusCode = err.getError().getCode();
            String status = "Remote request failed with error " + statusCode;
            String message = err.getLocalizedMessage();

            if(message != null)
                status += ", " + message;

            // Both failure paths clear the session's last identity before reporting false; on
            // success it is left unchanged.
            SasCollectorBase.getCollector().getSession().clearLastIdentity();

            // execute the callback (if one was provided)
            try {
                // Callback exceptions are logged and swallowed on every path, so a throwing
                // callback never changes the result or escapes run().
                if (callback != null)
                    callback.onResult(false);
            } catch (Exception e) {
                Log.e(tag, "callback exception: " + e.getLocalizedMessage());
            }

        }

        // handle a generic exception that is NOT due to remote HTTP error
        catch (Exception err) {
            // Only Exception is caught, so Errors escape run(); nothing is logged for the failure
            // itself on this path.
            SasCollectorBase.getCollector().getSession().clearLastIdentity();

            try {
                // execute the callback (if one was provided)
                if(callback != null) {
                    callback.onResult(false);
                }
            }
            catch (Exception e) {
                Log.e(tag, "callback exception: " + e.getLocalizedMessage());
            }
        }
    }
}
