package app.gms;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import d2.a_2;
import u2.b_2;
import u2.c_2;

public abstract class SignInCallbacksStub extends b_2 implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    /**
     * Only code 8 reaches onSignInResult; codes 3, 4, 6, 7 and 9 read their arguments and drop
     * them. Unknown codes return false and write no reply.
     */
    @Override
    protected final boolean P(int code, Parcel in, Parcel out, int flags) {
        switch (code) {
            case 3:
                c_2.a(in, a_2.CREATOR);
                c_2.a(in, SignInResponse.CREATOR);
                break;
            case 4:
            case 6:
                c_2.a(in, Status.CREATOR);
                break;
            case 7:
                c_2.a(in, Status.CREATOR);
                c_2.a(in, GoogleSignInAccount.CREATOR);
                break;
            case 8:
                onSignInResult((SignInResult) c_2.a(in, SignInResult.CREATOR));
                break;
            case 9:
                c_2.a(in, ScopeAuthResult.CREATOR);
                break;
            default:
                return false;
        }
        // Written only for handled codes, after their arguments are consumed.
        out.writeNoException();
        return true;
    }
}
