/*
 * Client side of a Binder interface: it wraps a remote IBinder, and transact sends a request
 * parcel with a call code and hands back the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements RemoteInterface, IInterface {
    public final IBinder remote;

    public BinderProxy(final IBinder remote) {
        super();
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /** A new request parcel for transact. */
    public final Parcel obtainData() {
        return Parcel.obtain();
    }

    /**
     * Makes a synchronous call (flag 0), and readException rethrows any exception the remote side
     * wrote into the reply. The request parcel is recycled on every path, so callers must not
     * reuse it. The returned reply belongs to the caller, who must recycle it.
     */
    public final Parcel transact(final Parcel parcel, final int code) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, parcel, reply, 0);
            reply.readException();
            return reply;
        }
        catch (RuntimeException ex) {
            // A failed call recycles the reply here, because no caller will ever receive it.
            reply.recycle();
            throw ex;
        }
        finally {
            parcel.recycle();
        }
    }
}
