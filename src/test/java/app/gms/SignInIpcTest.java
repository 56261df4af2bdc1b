/*
 * Tests the sign-in IPC types over real Binder parcels. roundTrip writes a Parcelable and reads it
 * back through its CREATOR, so the status each result maps to is checked after parceling. A local
 * Binder plays the service: SignInServiceClient.signIn sends it a request and a callbacks binder,
 * and the service answers by transacting on those callbacks. The test thereby sees both directions
 * of the exchange.
 */
package app.gms;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignInIpcTest {
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds before reading; otherwise createFromParcel would start at the end of the written
        // data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void parcelablesSurviveAParcelAndMapTheirStatus() {
        // A second argument of 4 maps to canceled and 0 to success. A ScopeAuthResult with scopes
        // and a code is a success, and one with neither is canceled.
        assertEquals(Status.RESULT_CANCELED, roundTrip(new SignInResponse(1, 4, new Intent("x")), SignInResponse.CREATOR).getStatus());
        assertEquals(Status.RESULT_SUCCESS, roundTrip(new SignInResponse(1, 0, null), SignInResponse.CREATOR).getStatus());
        assertEquals(Status.RESULT_SUCCESS, roundTrip(new ScopeAuthResult(Collections.singletonList("email"), "code"), ScopeAuthResult.CREATOR).getStatus());
        assertEquals(Status.RESULT_CANCELED, roundTrip(new ScopeAuthResult(null, null), ScopeAuthResult.CREATOR).getStatus());
    }

    /** The sign-in service end of the Binder: reads the request and answers on the callbacks. */
    private static final class LocalSignInService extends Binder {
        final List<Integer> codes = new ArrayList<>();
        ResolveAccountRequest request;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            codes.add(code);
            // Throws if the client wrote a different interface token, which fails the test.
            data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
            // A leading int says whether a request follows; zero means null.
            request = data.readInt() != 0 ? ResolveAccountRequest.CREATOR.createFromParcel(data) : null;
            IBinder callbacks = data.readStrongBinder();
            Parcel out = Parcel.obtain();
            out.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
            // The reply on the callbacks uses the same layout, a present flag and then the result,
            // sent with transaction code 8.
            out.writeInt(1);
            new SignInResult(1, new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), null).writeToParcel(out, 0);
            callbacks.transact(8, out, Parcel.obtain(), 0);
            reply.writeNoException();
            return true;
        }
    }

    @Test
    public void signInReachesTheServiceAndTheResultReachesTheCallbacks() throws Exception {
        LocalSignInService service = new LocalSignInService();
        List<SignInResult> results = new ArrayList<>();
        SignInCallbacksStub callbacks = new SignInCallbacksStub() {
            @Override
            public void onSignInResult(SignInResult signInResult) {
                results.add(signInResult);
            }
        };

        new SignInServiceClient(service).signIn(new ResolveAccountRequest(3, null), callbacks);

        // Exactly one transaction, with code 12, reached the service, and the request's version
        // code survived the parcel.
        assertEquals(Collections.singletonList(12), service.codes);
        assertEquals(3, service.request.versionCode);
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, results.get(0).getConnectionResult().getErrorCode());
        assertNull(results.get(0).getAccountResult());
        // Codes the callbacks do not know are refused.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
        assertFalse(callbacks.transact(5, data, Parcel.obtain(), 0));
    }
}
