/*
 * asInterface turns an IBinder into an AppIndexingService. A null binder gives null, and a local
 * object found under the descriptor is returned as it is. Any other binder is wrapped in
 * AppIndexingServiceProxy for cross-process calls.
 */
package app.indexing;

import android.os.IBinder;
import android.os.IInterface;

import ipc.BaseStub;

public abstract class AppIndexingServiceStub extends BaseStub implements AppIndexingService
{
    public static AppIndexingService asInterface(IBinder binder)
    {
        if (binder == null)
        {
            return null;
        }
        else {
            IInterface anInterface = binder.queryLocalInterface("com.google.firebase.appindexing.internal.IAppIndexingService");
            return anInterface instanceof AppIndexingService ? (AppIndexingService)anInterface : new AppIndexingServiceProxy(binder);
        }
    }
}
