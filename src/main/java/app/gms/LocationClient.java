/*
 * Binds the sign-in service through the GmsClient base class and, once connected, sends a signIn
 * call built from the account and session id in the ClientSettings. The options bundle handed to
 * the constructor goes out as the extra arguments of every service request. buildOptions makes
 * such a bundle from the settings. A RemoteException from signIn is only logged and is not passed
 * to the callbacks.
 */
package app.gms;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.zat;

import app.client.ServiceClient;

/**
 * The client ClientBuilderImpl builds: it binds the sign-in service and sends signIn through
 * SignInServiceClient, reporting to the callbacks given to setListener.
 */
public class LocationClient extends GmsClient<SignInServiceClient> implements ServiceClient {
    public static final int VERSION_CODE = 12451000;
    private static final int SERVICE_ID = 44;
    private final boolean requiresSignIn;
    private final ClientSettings settings;
    private final Bundle options;

    public LocationClient(Context context, Looper looper, boolean requiresSignIn, ClientSettings settings, Bundle options,
                          GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                          GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, SERVICE_ID, settings, connectionCallbacks, connectionFailedListener);
        this.requiresSignIn = requiresSignIn;
        this.settings = settings;
        this.options = options;
    }

    public static Bundle buildOptions(ClientSettings settings) {
        Bundle options = new Bundle();
        options.putParcelable("com.google.android.gms.signin.internal.clientRequestedAccount", settings.getAccount());
        // The session id is optional; without one, the bundle carries only the requested account.
        Integer sessionId = settings.zab();
        if (sessionId != null) {
            options.putInt("com.google.android.gms.common.internal.ClientSettings.sessionId", sessionId);
        }
        return options;
    }

    @Override
    public void setListener(SignInCallbacks callbacks) {
        Integer sessionId = settings.zab();
        ResolveAccountRequest request = new ResolveAccountRequest(1,
                new zat(settings.getAccountOrDefault(), sessionId == null ? 0 : sessionId, null));
        try {
            // getService returns the interface made by createServiceInterface for the bound
            // binder, so this call needs the connection to be up.
            getService().signIn(request, callbacks);
        } catch (RemoteException e) {
            Log.w("LocationClient", "signIn failed", e);
        }
    }

    @Override
    public boolean requiresSignIn() {
        return requiresSignIn;
    }

    @Override
    public int getMinApkVersion() {
        return VERSION_CODE;
    }

    @Override
    protected Bundle getGetServiceRequestExtraArgs() {
        // The same bundle object from the constructor is returned for every request.
        return options;
    }

    @Override
    protected SignInServiceClient createServiceInterface(IBinder binder) {
        return new SignInServiceClient(binder);
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.signin.internal.ISignInService";
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.signin.service.START";
    }
}
