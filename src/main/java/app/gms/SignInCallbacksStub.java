/*
 * Dispatches incoming Binder transaction codes under the ISignInCallbacks descriptor. For codes 3,
 * 4, 6, 7 and 9, the arguments are passed to zac.zaa with the matching creators and the results
 * are dropped; only code 8 reaches onSignInResult. Known codes write no exception to out and
 * return true, and other codes return false.
 */
package app.gms;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean zaa(int code, Parcel in, Parcel out, int flags) {
        switch (code) {
            case 3:
                zac.zaa(in, ConnectionResult.CREATOR);
                zac.zaa(in, SignInResponse.CREATOR);
                break;
            case 4:
            case 6:
                zac.zaa(in, Status.CREATOR);
                break;
            case 7:
                zac.zaa(in, Status.CREATOR);
                zac.zaa(in, GoogleSignInAccount.CREATOR);
                break;
            case 8:
                onSignInResult((SignInResult) zac.zaa(in, SignInResult.CREATOR));
                break;
            case 9:
                zac.zaa(in, ScopeAuthResult.CREATOR);
                break;
            default:
                return false;
        }
        // Reached only after a handled code, so an unknown code leaves out untouched.
        out.writeNoException();
        return true;
    }
}
