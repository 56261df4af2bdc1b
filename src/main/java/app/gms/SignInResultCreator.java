/*
 * Rebuilds a SignInResult from a parcel written by its writeToParcel. Field 1 sets versionCode,
 * field 2 the ConnectionResult and field 3 the zav value. Reading runs while the parcel position
 * is below the value from validateObjectHeader, and ensureAtEnd gets the same value before the
 * object is built.
 */
package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int pos = SafeParcelReader.validateObjectHeader(in);
        // These defaults stand for absent fields: a parcel carrying only field 1 yields null from
        // both getters on the result.
        ConnectionResult connectionResult = null;
        int versionCode = 0;
        zav accountResult = null;
        // Field order is free. Unknown numbers go to SafeParcelReader.skipUnknownField, so extra fields do not
        // stop the loop.
        while (in.dataPosition() < pos) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    connectionResult = SafeParcelReader.createParcelable(in, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    accountResult = SafeParcelReader.createParcelable(in, header, zav.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(in, pos);
        return new SignInResult(versionCode, connectionResult, accountResult);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
