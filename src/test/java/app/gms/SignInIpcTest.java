package app.gms;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zat;

import java.util.ArrayList;
import java.util.Arrays;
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
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void parcelablesSurviveAParcelAndMapTheirStatus() {
        SignInResponse response = roundTrip(new SignInResponse(1, 4, new Intent("x")), SignInResponse.CREATOR);
        assertEquals(Status.RESULT_CANCELED, response.getStatus());
        assertEquals(Status.RESULT_SUCCESS, roundTrip(new SignInResponse(1, 0, null), SignInResponse.CREATOR).getStatus());

        ScopeAuthResult scopes = roundTrip(new ScopeAuthResult(Arrays.asList("email"), "code"), ScopeAuthResult.CREATOR);
        assertEquals(Status.RESULT_SUCCESS, scopes.getStatus());
        assertEquals(Status.RESULT_CANCELED, roundTrip(new ScopeAuthResult(new ArrayList<>(), null), ScopeAuthResult.CREATOR).getStatus());

        SignInResult result = roundTrip(new SignInResult(1, new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), null),
                SignInResult.CREATOR);
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, result.getConnectionResult().getErrorCode());
        assertNull(result.getAccountResult());

        ResolveAccountRequest request = roundTrip(new ResolveAccountRequest(1, new zat(new Account("a@b.no", "com.google"), 3, null)),
                ResolveAccountRequest.CREATOR);
        assertEquals(1, request.versionCode);
        assertNotNull(request.accountInfo);
    }

    /** The sign-in service end of the Binder: reads the request and answers on the callbacks. */
    private static final class LocalSignInService extends Binder {
        final List<Integer> codes = new ArrayList<>();
        ResolveAccountRequest request;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            codes.add(code);
            data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
            request = data.readInt() != 0 ? ResolveAccountRequest.CREATOR.createFromParcel(data) : null;
            android.os.IBinder callbacks = data.readStrongBinder();
            Parcel out = Parcel.obtain();
            out.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
            out.writeInt(1);
            new SignInResult(1, new ConnectionResult(ConnectionResult.SUCCESS), null).writeToParcel(out, 0);
            Parcel answer = Parcel.obtain();
            callbacks.transact(8, out, answer, 0);
            answer.readException();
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

        new SignInServiceClient(service).signIn(new ResolveAccountRequest(1, null), callbacks);

        assertEquals(Arrays.asList(12), service.codes);
        assertEquals(1, service.request.versionCode);
        assertEquals(1, results.size());
        assertTrue(results.get(0).getConnectionResult().isSuccess());
        // Codes the callbacks do not know are refused.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
        assertFalse(callbacks.transact(5, data, Parcel.obtain(), 0));
    }
}
