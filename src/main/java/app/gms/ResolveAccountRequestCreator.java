/*
 * Rebuilds a ResolveAccountRequest from a parcel written by its writeToParcel, matching field 1 to
 * versionCode and field 2 to accountInfo. Fields may come in any order. An absent field leaves
 * versionCode at 0 or accountInfo null.
 */
package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.internal.zat;

public final class ResolveAccountRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // pos marks where this object's data ends: the loop reads while the parcel position is
        // below it, and ensureAtEnd is given the same value.
        int pos = SafeParcelReader.validateObjectHeader(in);
        zat accountInfo = null;
        int versionCode = 0;
        // Reads until the position held in pos. Unknown field numbers are handed to
        // SafeParcelReader.skipUnknownField rather than stopping the loop.
        while (in.dataPosition() < pos) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    accountInfo = SafeParcelReader.createParcelable(in, header, zat.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(in, pos);
        return new ResolveAccountRequest(versionCode, accountInfo);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResolveAccountRequest[size];
    }
}
