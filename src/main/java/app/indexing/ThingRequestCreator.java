/*
 * Decodes a ThingRequest from a safe-parcel object: the id in each field header picks one of seven
 * locals, fields may arrive in any order, and absent ones stay 0 or null. The loop runs until the
 * end position from validateObjectHeader, and ensureAtEnd then checks that it stopped exactly
 * there. The result goes through the ThingRequest constructor, which applies its own type rules.
 */
package app.indexing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.appindexing.internal.Thing;

import ipc.RequestMetadata;

/**
 * The creator of {@link ThingRequest} instances.
 */
public final class ThingRequestCreator implements Parcelable.Creator
{
    /**
     * Creates a new instance of the type from parcel.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int type = 0;
        Thing[] things = null;
        String[] ids = null;
        String[] urls = null;
        RequestMetadata metadata = null;
        String namespace = null;
        String packageName = null;

        // validateObjectHeader returns the absolute end of this object, so the fields of a later
        // object in the same parcel are not consumed.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            // Ids mirror ThingRequest.writeToParcel. There is no case 4, so a field 4 goes to skipUnknownField
            // like any other unknown id.
            switch (SafeParcelReader.getFieldId(header))
            {
                case 1:
                    type = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    // Each element of the array is decoded through Thing.CREATOR.
                    things = SafeParcelReader.createTypedArray(parcel, header, Thing.CREATOR);
                    break;
                case 3:
                    ids = SafeParcelReader.createStringArray(parcel, header);
                    break;
                case 5:
                    urls = SafeParcelReader.createStringArray(parcel, header);
                    break;
                case 6:
                    metadata = SafeParcelReader.createParcelable(parcel, header, RequestMetadata.CREATOR);
                    break;
                case 7:
                    namespace = SafeParcelReader.createString(parcel, header);
                    break;
                case 8:
                    packageName = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // A decoded type outside 1 to 4, 6 and 7 becomes 0 here, just as it does for requests
        // built locally.
        return new ThingRequest(type, things, ids, urls, metadata, namespace, packageName);
    }

    /**
     * Creates a new instance of the {@code ThingRequest[]}.
     */
    @Override
    public final Object[] newArray(int size)
    {
        return new ThingRequest[size];
    }
}
