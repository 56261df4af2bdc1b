package app.indexing;

import android.os.IInterface;

import com.google.android.gms.dynamic.ObjectWrapper;

/**
 * The AppIndexingService interface defines the binder IPC protocol between the client and
 * the indexing service.
 */
public interface AppIndexingService extends IInterface
{
    /**
     * Carried over binder as transaction 8 by AppIndexingServiceProxy.
     */
    IndexingMode requestIndexing(ObjectWrapper clientContext, ThingRequest thing);
}
