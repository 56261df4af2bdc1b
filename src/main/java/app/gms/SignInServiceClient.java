/*
 * Sends a sign-in request over Binder under the ISignInService descriptor.
 */
package app.gms;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

public final class SignInServiceClient extends zaa implements IInterface {
    SignInServiceClient(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * The request is written before the callbacks, and the parcel goes out as transaction code 12.
     */
    public final void signIn(ResolveAccountRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel data = zaa();
        zac.zac(data, request);
        zac.zad(data, callbacks);
        zac(12, data);
    }
}
