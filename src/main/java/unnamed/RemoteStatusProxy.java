/*
 * Binder client for a remote status service. Each call gets a request parcel from
 * newInterfaceParcelByVersion and sends it with a fixed transaction code. It reads one reply value
 * and recycles the reply parcel. Code 1 yields a binder wrapped as RemoteObjectWrapper, and code 2
 * yields an int version.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class RemoteStatusProxy extends AbstractRemoteProxy implements RemoteStatusService
{
    public RemoteStatusProxy(final IBinder binder, final String descriptor, final int flags) {
        super(binder, descriptor, flags);
    }

    @Override
    public final int getVersion() throws RemoteException {
        final Parcel transactSimple = this.transactSimple(this.newInterfaceParcelByVersion(), 2);
        final int version = transactSimple.readInt();
        transactSimple.recycle();
        return version;
    }

    @Override
    public final RemoteObjectWrapper getStatus() throws RemoteException {
        final Parcel transactSimple = this.transactSimple(this.newInterfaceParcelByVersion(), 1);
        final RemoteObjectWrapper wrapper = RemoteObjectWrapperStub.asInterface(transactSimple.readStrongBinder());
        transactSimple.recycle();
        return wrapper;
    }
}
