/*
 * Binder-side callback that receives status reports from a remote caller and passes each one to
 * the StatusHandler. It answers interface queries with the descriptor and the version query with
 * 1. Code 2 carries a status.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class RemoteCallbackStub extends Binder implements StatusCallback {
  public final StatusHandler handler;

  public RemoteCallbackStub(final StatusHandler handler) {
    super();
    this.handler = handler;
    attachInterface(this, StatusCallback.DESCRIPTOR);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  @Override
  public final boolean onTransact(
      final int code, final Parcel data, final Parcel reply, final int flags)
      throws RemoteException {
    final String descriptor = StatusCallback.DESCRIPTOR;
    // Codes in the user call range must begin with this descriptor's token, so a parcel meant for
    // another interface is rejected before it is read.
    if (code >= 1 && code <= 16777215) {
      data.enforceInterface(descriptor);
    }
    if (code == 1598968902) {
      reply.writeString(descriptor);
      return true;
    } else if (code == 16777215) {
      // Reports the interface version.
      reply.writeNoException();
      reply.writeInt(1);
      return true;
    } else {
      if (code == 2) {
        // An int then a string; the sender must write them in this order.
        final int readInt = data.readInt();
        final String readString = data.readString();
        // The handler runs with this process's identity instead of the caller's; finally restores
        // it even if the handler throws.
        final long clearCallingIdentity = Binder.clearCallingIdentity();
        try {
          handler.onStatus(new ResultStatus(readInt, readString));
        } finally {
          Binder.restoreCallingIdentity(clearCallingIdentity);
        }
        reply.writeNoException();
        return true;
      }
      // Unrecognised codes fall back to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }
}
