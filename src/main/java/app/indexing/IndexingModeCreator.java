package app.indexing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IndexingModeCreator implements Parcelable.Creator
{
    /**
     * Creates a new instance of the type from parcel.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays 0 when the parcel carries no field 1.
        int value = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header))
            {
                case 1:
                    value = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Any id other than 1 goes to skipUnknownField. Only field 1 sets the value.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // A new instance is built even when the value matches TYPE_ONE to TYPE_THREE.
        return new IndexingMode(value);
    }

    /**
     * Creates a new instance of the {@code IndexingMode[]}.
     */
    @Override
    public final Object[] newArray(int size)
    {
        return new IndexingMode[size];
    }
}
