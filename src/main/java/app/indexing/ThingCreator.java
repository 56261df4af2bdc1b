/*
 * Rebuilds a Thing from a safe-parcel object by reading field headers until the end offset and
 * keeping each recognised field in a local. Fields 1 to 4 carry the properties, metadata, value
 * format and namespace, and field 1000 carries the version. Missing fields stay at 0 or null, and
 * unknown ids are skipped, so a writer that adds fields can still be read.
 */
package app.indexing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.appindexing.internal.Thing;
import com.google.firebase.appindexing.internal.ThingMetadata;

/**
 * Safe parcelable creator for Thing.
 */
public final class ThingCreator implements Parcelable.Creator
{
    /**
     * Creates a new instance of the type from parcel.
     */
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int version = 0;
        Bundle properties = null;
        ThingMetadata metadata = null;
        String valueFormat = null;
        String namespace = null;

        // end marks the position just after this object, which bounds the loop to this object's
        // own fields.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header))
            {
                case 1:
                    properties = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 2:
                    // Decoded with ThingMetadata.CREATOR. It stays null if field 2 is missing.
                    metadata = SafeParcelReader.createParcelable(parcel, header, ThingMetadata.CREATOR);
                    break;
                case 3:
                    valueFormat = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    namespace = SafeParcelReader.createString(parcel, header);
                    break;
                // The version uses the high id 1000, kept apart from the content ids, and defaults
                // to 0 when absent.
                case 1000:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor's argument order differs from the field ids: the version comes first,
        // then fields 1 to 4.
        return new Thing(version, properties, metadata, valueFormat, namespace);
    }

    /**
     * Creates a new instance of the {@code Thing[]}.
     */
    @Override
    public final Object[] newArray(int size)
    {
        return new Thing[size];
    }
}
