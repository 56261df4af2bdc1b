/*
 * Pairs a ConnectionResult with a zav value and a version number, parcelled as fields 1 to 3 and
 * read back by SignInResultCreator. SignInCallbacksStub decodes it for transaction code 8 and
 * hands it to onSignInResult, where the getters expose both parts.
 */
package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInResult> CREATOR;
    final int versionCode;
    private final ConnectionResult connectionResult;
    private final zav accountResult;

    static {
        CREATOR = new SignInResultCreator();
    }

    SignInResult(int versionCode, ConnectionResult connectionResult, zav accountResult) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
        this.accountResult = accountResult;
    }

    /**
     * Returns the stored value as is; it is null when the parcel lacked field 2.
     */
    public final ConnectionResult getConnectionResult() {
        return this.connectionResult;
    }

    /**
     * Likewise null when field 3 was absent from the parcel.
     */
    public final zav getAccountResult() {
        return this.accountResult;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(out, 2, this.connectionResult, flags, false);
        SafeParcelWriter.writeParcelable(out, 3, this.accountResult, flags, false);
        SafeParcelWriter.finishObjectHeader(out, pos);
    }
}
