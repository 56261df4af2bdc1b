package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import i2.I_2;
import j2.a_2;
import j2.b_2;

public final class SignInResult extends a_2 {
    public static final Parcelable.Creator<SignInResult> CREATOR;
    final int versionCode;
    private final d2.a_2 connectionResult;
    private final I_2 accountResult;

    static {
        CREATOR = new SignInResultCreator();
    }

    /**
     * Either result may be null when its field was absent from the parcel, and the getters return
     * it unchanged.
     */
    SignInResult(int versionCode, d2.a_2 connectionResult, I_2 accountResult) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
        this.accountResult = accountResult;
    }

    public final d2.a_2 getConnectionResult() {
        return this.connectionResult;
    }

    public final I_2 getAccountResult() {
        return this.accountResult;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Numbers 1 to 3 here must match SignInResultCreator.
        int pos = b_2.a(out);
        b_2.i(out, 1, this.versionCode);
        b_2.l(out, 2, this.connectionResult, flags, false);
        b_2.l(out, 3, this.accountResult, flags, false);
        b_2.b(out, pos);
    }
}
