/*
 * Rebuilds a ScopeAuthResult from a parcel written by its writeToParcel, taking field 1 as the
 * scope list and field 2 as the auth code. Reading runs while the parcel position is below the
 * value returned by validateObjectHeader. ensureAtEnd is called with that same value before the
 * result is built.
 */
package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ScopeAuthResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int pos = SafeParcelReader.validateObjectHeader(in);
        // A parcel missing field 2 leaves authCode null, so the result's getStatus() returns Status.RESULT_CANCELED.
        ArrayList scopes = null;
        String authCode = null;
        // Unrecognised field numbers go to SafeParcelReader.skipUnknownField and the loop continues.
        while (in.dataPosition() < pos) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    scopes = SafeParcelReader.createStringList(in, header);
                    break;
                case 2:
                    authCode = SafeParcelReader.createString(in, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(in, pos);
        // A missing field 1 leaves scopes null rather than an empty list.
        return new ScopeAuthResult(scopes, authCode);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ScopeAuthResult[size];
    }
}
