/*
 * Carries a version number and a zat value across a Binder parcel as a safe-parcel object, with
 * versionCode as field 1 and accountInfo as field 2. ResolveAccountRequestCreator reads the same
 * field numbers back, and SignInServiceClient.signIn sends the request to the remote service.
 */
package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ResolveAccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveAccountRequest> CREATOR;
    final zat accountInfo;
    final int versionCode;

    static {
        CREATOR = new ResolveAccountRequestCreator();
    }

    ResolveAccountRequest(int versionCode, zat accountInfo) {
        this.versionCode = versionCode;
        this.accountInfo = accountInfo;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(out, 2, this.accountInfo, flags, false);
        SafeParcelWriter.finishObjectHeader(out, pos);
    }
}
