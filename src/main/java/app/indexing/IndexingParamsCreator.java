package app.indexing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.appindexing.internal.a_2;

/**
 * Rebuilds an a_2 from a parcel. Field ids 1 to 5 feed its constructor arguments in that order.
 */
public final class IndexingParamsCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Absent fields keep these defaults: false, 0 and null.
        boolean allowSelfRelative = false;
        int colorRes = 0;
        String titleRes = null;
        Bundle contactsBundle = null;
        Bundle custom = null;

        int ser = SafeParcelReader.u(parcel);
        while (parcel.dataPosition() < ser)
        {
            int off = SafeParcelReader.o(parcel);
            switch (SafeParcelReader.l(off))
            {
                case 1:
                    allowSelfRelative = SafeParcelReader.m(parcel, off);
                    break;
                case 2:
                    colorRes = SafeParcelReader.q(parcel, off);
                    break;
                case 3:
                    titleRes = SafeParcelReader.f(parcel, off);
                    break;
                case 4:
                    // Fields 4 and 5 are both read as Bundles.
                    contactsBundle = SafeParcelReader.a(parcel, off);
                    break;
                case 5:
                    custom = SafeParcelReader.a(parcel, off);
                    break;
                default:
                    // Any other id goes to t. Only ids 1 to 5 set values.
                    SafeParcelReader.t(parcel, off);
            }
        }
        SafeParcelReader.k(parcel, ser);
        return new a_2(allowSelfRelative, colorRes, titleRes, contactsBundle, custom);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new a_2[size];
    }
}
