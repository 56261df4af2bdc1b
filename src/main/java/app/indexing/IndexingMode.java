/*
 * Parcelable wrapper around a single int mode, with three shared instances holding 1, 2 and 3.
 * writeToParcel stores the value as safe-parcel field 1, which IndexingModeCreator reads back; a
 * missing field 1 decodes as 0.
 */
package app.indexing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IndexingMode extends AbstractSafeParcelable
{
    public static final IndexingMode TYPE_ONE = new IndexingMode(1);

    public static final IndexingMode TYPE_TWO = new IndexingMode(2);

    public static final IndexingMode TYPE_THREE = new IndexingMode(3);

    /**
     * The value for this indexing mode.
     */
    public final int value;

    public IndexingMode(final int value)
    {
        this.value = value;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags)
    {
        // The header records the object's length, so a reader can skip past this object or past
        // unknown fields inside it.
        final int start = SafeParcelWriter.beginObjectHeader(parcel);
        {
            SafeParcelWriter.writeInt(parcel, 1, this.value);
        }
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public static final Parcelable.Creator<IndexingMode> CREATOR = new IndexingModeCreator();
}
