package app.gms;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import u2.a_2;
import u2.c_2;

public final class SignInServiceClient extends a_2 implements IInterface {
    SignInServiceClient(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * Sends transaction 12 with the request written before the callbacks; the receiving side must
     * read them in that order.
     */
    public final void signIn(ResolveAccountRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel data = P();
        c_2.b(data, request);
        c_2.c(data, callbacks);
        Q(12, data);
    }
}
