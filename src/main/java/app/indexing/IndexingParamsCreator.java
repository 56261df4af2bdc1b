/*
 * Decodes a safe-parcel object by walking its field headers until the end offset that
 * validateObjectHeader returns. Fields may arrive in any order, and an absent field keeps its
 * default of false, 0 or null. ensureAtEnd then checks that the loop stopped exactly at that end.
 */
package app.indexing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.appindexing.internal.ThingMetadata;

/**
 * Rebuilds a ThingMetadata from a parcel. Field ids 1 to 5 feed its constructor arguments in that order.
 */
public final class IndexingParamsCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel) {
        boolean allowSelfRelative = false;
        int colorRes = 0;
        String titleRes = null;
        Bundle contactsBundle = null;
        Bundle custom = null;

        // end is the absolute data position just past this object, so the loop reads only this
        // object's fields even when more data follows in the parcel.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header))
            {
                case 1:
                    // If a field id repeats, the later value wins, because each case overwrites
                    // its local.
                    allowSelfRelative = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 2:
                    colorRes = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    titleRes = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    contactsBundle = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 5:
                    custom = SafeParcelReader.createBundle(parcel, header);
                    break;
                default:
                    // Any other id goes to skipUnknownField. Only ids 1 to 5 set values.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Every argument is passed even if its field never appeared, so the constructor receives
        // the defaults for missing fields.
        return new ThingMetadata(allowSelfRelative, colorRes, titleRes, contactsBundle, custom);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new ThingMetadata[size];
    }
}
