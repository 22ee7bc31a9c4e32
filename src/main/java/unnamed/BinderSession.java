/*
 * A plain AbstractRemoteProxy that passes its binder, string and int straight to the superclass
 * constructor.
 */
package unnamed;

import android.os.IBinder;

public final class BinderSession extends AbstractRemoteProxy {
    public BinderSession(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }
}
