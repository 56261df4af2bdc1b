package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a Binder interface: requests carry the descriptor as their interface token.
 */
public class BaseProxy implements IInterface
{
    private final IBinder remote;
    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor)
    {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder()
    {
        return remote;
    }

    protected final Parcel obtainRequest()
    {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Sends the request, recycles it and returns the reply after rethrowing any exception the
     * service wrote. A failed transaction surfaces as an unchecked RuntimeException.
     */
    protected final Parcel transactAndReadReply(int code, Parcel data)
    {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        } finally {
            data.recycle();
        }
    }
}
