/*
 * Client side of the indexing binder call. requestIndexing writes the caller's context as a strong
 * binder and the ThingRequest as a parcelable into one request parcel, sends it, and reads an
 * IndexingMode back from the reply.
 */
package app.indexing;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.dynamic.ObjectWrapper;
import ipc.BaseProxy;
import ipc.ParcelUtils;

/**
 * Binder proxy for the remote indexing service.
 */
public final class AppIndexingServiceProxy extends BaseProxy implements AppIndexingService
{
    AppIndexingServiceProxy(IBinder binder)
    {
        super(binder, "com.google.firebase.appindexing.internal.IAppIndexingService");
    }

    @Override
    public final IndexingMode requestIndexing(ObjectWrapper clientContext, ThingRequest thing)
    {
        Parcel parcel;
        IndexingMode value;
        {
            parcel = this.obtainRequest();
            ParcelUtils.writeStrongInterface(parcel, clientContext);
            ParcelUtils.writeParcelable(parcel, thing);
            // Transaction code 8 must match the code the service side dispatches on.
            parcel = this.transactAndReadReply(8, parcel);
            value = (IndexingMode) ParcelUtils.readParcelable(parcel, IndexingMode.CREATOR);
            parcel.recycle();
        }
        return value;
    }
}
