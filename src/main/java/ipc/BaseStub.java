package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Service side of a Binder interface: the Binder is its own interface.
 */
public abstract class BaseStub extends Binder implements IInterface
{
    @Override
    public IBinder asBinder()
    {
        return this;
    }
}
