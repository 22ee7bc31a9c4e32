/*
 * Turns a raw IBinder into a typed interface object for callers.
 */
package unnamed;

import android.os.IBinder;

public interface BinderProxyFactory {
    Object asInterface(final IBinder binder);
}
