/*
 * Binder proxy whose sendPending builds a parcel with newInterfaceParcelByVersion and sends it
 * one-way with code 2 through inherited helpers.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

public final class RemoteCallbackProxy extends AbstractRemoteProxy implements PendingSender {
    public RemoteCallbackProxy(IBinder binder, String descriptor, int code) {
        super(binder, descriptor, code);
    }

    @Override
    public final void sendPending() throws RemoteException {
        this.sendOneWayCode2(this.newInterfaceParcelByVersion());
    }
}
