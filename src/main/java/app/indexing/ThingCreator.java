package app.indexing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.appindexing.internal.Thing;
import com.google.firebase.appindexing.internal.a_2;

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
        // Defaults apply when a field is missing. Version is 0 if id 1000 is absent.
        int version = 0;
        Bundle metadata = null;
        a_2 actions = null;
        String valueFormat = null;
        String namespace = null;

        int ser = SafeParcelReader.u(parcel);
        while (parcel.dataPosition() < ser)
        {
            int off = SafeParcelReader.o(parcel);
            switch (SafeParcelReader.l(off))
            {
                case 1:
                    metadata = SafeParcelReader.a(parcel, off);
                    break;
                case 2:
                    // Decoded with a_2.CREATOR. It stays null if field 2 is missing.
                    actions = (a_2) SafeParcelReader.e(parcel, off, a_2.CREATOR);
                    break;
                case 3:
                    valueFormat = SafeParcelReader.f(parcel, off);
                    break;
                case 4:
                    namespace = SafeParcelReader.f(parcel, off);
                    break;
                // The version sits at id 1000, apart from the content ids 1 to 4.
                case 1000:
                    version = SafeParcelReader.q(parcel, off);
                    break;
                default:
                    SafeParcelReader.t(parcel, off);
            }
        }
        SafeParcelReader.k(parcel, ser);
        // The constructor takes version first, even though it is read from the highest id.
        return new Thing(version, metadata, actions, valueFormat, namespace);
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
