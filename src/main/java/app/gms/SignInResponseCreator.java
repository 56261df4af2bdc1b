package app.gms;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int pos = SafeParcelReader.u(in);
        // Fields absent from the parcel keep these defaults, so a parcel without field 2 reports
        // status 0 and a() gives Status.s.
        Intent intent = null;
        int statusCode = 0;
        int versionCode = 0;
        // Fields may arrive in any order. An unlisted number is passed to SafeParcelReader.t and
        // the loop continues.
        while (in.dataPosition() < pos) {
            int fieldNum = SafeParcelReader.o(in);
            switch (SafeParcelReader.l(fieldNum)) {
                case 1:
                    versionCode = SafeParcelReader.q(in, fieldNum);
                    break;
                case 2:
                    statusCode = SafeParcelReader.q(in, fieldNum);
                    break;
                case 3:
                    intent = (Intent) SafeParcelReader.e(in, fieldNum, Intent.CREATOR);
                    break;
                default:
                    SafeParcelReader.t(in, fieldNum);
                    break;
            }
        }
        SafeParcelReader.k(in, pos);
        return new SignInResponse(versionCode, statusCode, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
