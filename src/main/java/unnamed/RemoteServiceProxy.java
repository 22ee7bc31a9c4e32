/*
 * Binds a remote IBinder, interface descriptor and transaction id through the base proxy, adding
 * only a constructor.
 */
package unnamed;

import android.os.IBinder;

public final class RemoteServiceProxy extends AbstractRemoteProxy implements RemoteInterface {
    public RemoteServiceProxy(IBinder remote, String interfaceDescriptor, int transactionId) {
        super(remote, interfaceDescriptor, transactionId);
    }
}
