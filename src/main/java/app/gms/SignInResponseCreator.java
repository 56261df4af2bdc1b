package app.gms;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int pos = SafeParcelReader.validateObjectHeader(in);
        // Fields absent from the parcel keep these defaults, so a parcel without field 2 reports
        // status 0 and getStatus() gives Status.RESULT_SUCCESS.
        Intent intent = null;
        int statusCode = 0;
        int versionCode = 0;
        // Fields may arrive in any order. An unlisted number is passed to SafeParcelReader.skipUnknownField and
        // the loop continues.
        while (in.dataPosition() < pos) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    statusCode = SafeParcelReader.readInt(in, header);
                    break;
                case 3:
                    intent = SafeParcelReader.createParcelable(in, header, Intent.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(in, pos);
        return new SignInResponse(versionCode, statusCode, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
