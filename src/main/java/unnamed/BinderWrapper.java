/*
 * Wraps a remote IBinder as an IInterface whose asBinder hands back that same binder.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public final class BinderWrapper implements IInterface {
    public final IBinder remote;

    public BinderWrapper(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
