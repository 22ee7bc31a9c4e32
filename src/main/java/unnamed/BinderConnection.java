/*
 * Thin cr2 subclass that passes a remote binder, descriptor and stub transaction code unchanged to
 * its parent.
 */
package unnamed;

import android.os.IBinder;

public final class BinderConnection extends cr2 {

  public BinderConnection(IBinder remote, String descriptor, int stubTransaction) {
    super(remote, descriptor, stubTransaction);
  }

}
