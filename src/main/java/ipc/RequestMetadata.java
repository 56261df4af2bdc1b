/*
 * Gives the metadata slot a SafeParcelable form. It writes an empty object and reads any object
 * back as an empty one.
 */
package ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Metadata slot (field 6) of a ThingRequest. It carries no fields of its own; unknown fields
 * from a newer writer are skipped.
 */
public final class RequestMetadata extends AbstractSafeParcelable
{
    public static final Parcelable.Creator<RequestMetadata> CREATOR = new Parcelable.Creator<RequestMetadata>() {
        @Override
        public RequestMetadata createFromParcel(Parcel parcel)
        {
            // Reads the object header and returns the position where this object's payload ends.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // Each field is skipped using its own header, which leaves the parcel just past this
            // object for the enclosing reader.
            while (parcel.dataPosition() < end) {
                SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel));
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new RequestMetadata();
        }

        @Override
        public RequestMetadata[] newArray(int size)
        {
            return new RequestMetadata[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Writes a header whose length is then patched to cover no fields, which createFromParcel
        // reads back as an empty object.
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
