/*
 * Parcelable request sent with requestIndexing, holding a type code, Things, ids, urls, metadata,
 * a namespace and a package name. The constructor keeps only type codes 1 to 4, 6 and 7 and turns
 * any other code into 0. empty builds type 4 with no content, and ofThings builds type 1 with the
 * given Things. writeToParcel uses field ids 1, 2, 3 and 5 to 8, which ThingRequestCreator reads
 * back.
 */
package app.indexing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.appindexing.internal.Thing;

import ipc.RequestMetadata;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ThingRequest extends AbstractSafeParcelable
{
    public final int type;

    /**
     * The array of thing which are the subject of this request.
     */
    public final Thing[] things;

    public final RequestMetadata metadata;

    public final String packageName;

    public final String namespace;

    public final String[] ids;

    public final String[] urls;

    ThingRequest(int type, Thing[] things, String[] ids, String[] urls, RequestMetadata metadata, String namespace, String packageName)
    {
        // Example: a type of 5 or 9 becomes 0 while 6 stays 6, and this also applies to values
        // decoded from a parcel.
        this.type = type >= 1 && type <= 3
                || type == 4
                || type == 6
                || type == 7 ? type : 0;
        this.things = things;
        this.ids = ids;
        this.urls = urls;
        this.metadata = metadata;
        this.namespace = namespace;
        this.packageName = packageName;
    }

    public static ThingRequest empty()
    {
        return new ThingRequest(4, null, null, null, null, null, null);
    }

    /**
     * The varargs array becomes things as passed, and no other field is set.
     */
    public static ThingRequest ofThings(final Thing ... things)
    {
        return new ThingRequest(1, things, null, null, null, null, null);
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags)
    {
        final int start = SafeParcelWriter.beginObjectHeader(parcel);
        {
            SafeParcelWriter.writeInt(parcel, 1, this.type);
            // With the false flag, a null field writes nothing, so the reader sees it as absent
            // and keeps null.
            SafeParcelWriter.writeTypedArray(parcel, 2, this.things, flags, false);
            SafeParcelWriter.writeStringArray(parcel, 3, this.ids, false);
            SafeParcelWriter.writeStringArray(parcel, 5, this.urls, false);
            SafeParcelWriter.writeParcelable(parcel, 6, this.metadata, flags, false);
            SafeParcelWriter.writeString(parcel, 7, this.namespace, false);
            SafeParcelWriter.writeString(parcel, 8, this.packageName, false);
        }
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public static final Parcelable.Creator<ThingRequest> CREATOR = new ThingRequestCreator();
}
