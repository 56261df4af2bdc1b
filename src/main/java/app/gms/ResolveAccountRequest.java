package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import i2.G_2;
import j2.a_2;
import j2.b_2;

public final class ResolveAccountRequest extends a_2 {
    public static final Parcelable.Creator<ResolveAccountRequest> CREATOR;
    final G_2 accountInfo;
    final int versionCode;

    static {
        CREATOR = new ResolveAccountRequestCreator();
    }

    ResolveAccountRequest(int versionCode, G_2 accountInfo) {
        this.versionCode = versionCode;
        this.accountInfo = accountInfo;
    }

    /**
     * Field 1 is the version and field 2 the account info. ResolveAccountRequestCreator reads the
     * same numbers, so renumbering one side alone breaks the other.
     */
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = b_2.a(out);
        b_2.i(out, 1, this.versionCode);
        b_2.l(out, 2, this.accountInfo, flags, false);
        b_2.b(out, pos);
    }
}
