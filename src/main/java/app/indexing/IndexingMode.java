package app.indexing;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.SafeParcelableBase;

/**
 * Parcelable wrapper around one int mode. The constants hold 1, 2 and 3. The value travels as
 * field 1.
 */
public final class IndexingMode extends SafeParcelableBase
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
        final int ser = ParcelWriter.beginObject(parcel);
        {
            // Field id 1 must match case 1 in IndexingModeCreator.
            ParcelWriter.writeInt(parcel, 1, this.value);
        }
        ParcelWriter.endObject(parcel, ser);
    }

    public static final Parcelable.Creator<IndexingMode> CREATOR = new IndexingModeCreator();
}
