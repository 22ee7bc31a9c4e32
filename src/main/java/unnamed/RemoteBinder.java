/*
 * Proxies a remote IBinder, passing it, the interface name and the API version to the base.
 */
package unnamed;

import android.os.IBinder;

public final class RemoteBinder extends AbstractRemoteProxy implements RemoteInterface {

    public RemoteBinder(IBinder remote, String interfaceName, int apiVersion) {
        super(remote, interfaceName, apiVersion);
    }

}
