package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import i2.I_2;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int pos = SafeParcelReader.u(in);
        // Fields the parcel omits stay at these defaults: versionCode 0 and both results null.
        d2.a_2 connectionResult = null;
        int versionCode = 0;
        I_2 accountResult = null;
        // Field order is free. Unknown numbers go to SafeParcelReader.t, so extra fields do not
        // stop the loop.
        while (in.dataPosition() < pos) {
            int fieldNum = SafeParcelReader.o(in);
            switch (SafeParcelReader.l(fieldNum)) {
                case 1:
                    versionCode = SafeParcelReader.q(in, fieldNum);
                    break;
                case 2:
                    connectionResult = (d2.a_2) SafeParcelReader.e(in, fieldNum, d2.a_2.CREATOR);
                    break;
                case 3:
                    accountResult = (I_2) SafeParcelReader.e(in, fieldNum, I_2.CREATOR);
                    break;
                default:
                    SafeParcelReader.t(in, fieldNum);
                    break;
            }
        }
        SafeParcelReader.k(in, pos);
        return new SignInResult(versionCode, connectionResult, accountResult);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
