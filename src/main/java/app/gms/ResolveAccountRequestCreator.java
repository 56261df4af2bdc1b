package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import i2.G_2;

public final class ResolveAccountRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int pos = SafeParcelReader.u(in);
        // These are the defaults for fields the parcel leaves out: accountInfo null and
        // versionCode 0.
        G_2 accountInfo = null;
        int versionCode = 0;
        // Reads until the position held in pos. Unknown field numbers are handed to
        // SafeParcelReader.t rather than stopping the loop.
        while (in.dataPosition() < pos) {
            int fieldNum = SafeParcelReader.o(in);
            switch (SafeParcelReader.l(fieldNum)) {
                case 1:
                    versionCode = SafeParcelReader.q(in, fieldNum);
                    break;
                case 2:
                    accountInfo = (G_2) SafeParcelReader.e(in, fieldNum, G_2.CREATOR);
                    break;
                default:
                    SafeParcelReader.t(in, fieldNum);
                    break;
            }
        }
        SafeParcelReader.k(in, pos);
        return new ResolveAccountRequest(versionCode, accountInfo);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResolveAccountRequest[size];
    }
}
