/*
 * Static helpers that write and read Binder arguments in a nullable layout, and send interface
 * arguments as their binders.
 */
package ipc;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Binder argument codecs: a parcelable is preceded by 1, or written as a lone 0 when null.
 */
public final class ParcelUtils
{
    private ParcelUtils() {}

    public static void writeParcelable(Parcel parcel, Parcelable value)
    {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static Parcelable readParcelable(Parcel parcel, Parcelable.Creator creator)
    {
        // Reads the flag first. On 1 the creator reads the object's bytes, so reads must follow
        // writeParcelable's order exactly.
        return parcel.readInt() == 0 ? null : (Parcelable) creator.createFromParcel(parcel);
    }

    public static void writeStrongInterface(Parcel parcel, IInterface value)
    {
        // A null interface goes out as a null binder.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
