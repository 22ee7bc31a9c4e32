/*
 * Binder interface that reports a version number and a status wrapper; each call may throw
 * RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteStatusService extends IInterface
{
    int getVersion() throws RemoteException;
    
    RemoteObjectWrapper getStatus() throws RemoteException;
}
