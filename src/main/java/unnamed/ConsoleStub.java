/*
 * Receives console calls over Binder and hands each one to an Executor. Transaction 1 carries a
 * console message whose fields are unpacked and given, with this stub, to a gs0 task; transaction
 * 2 schedules a pp task over the ch console. Both drop the caller's Binder identity while
 * scheduling and reply with no exception even when the executor refuses the task, which is then
 * only logged.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ConsoleStub extends Binder implements ap0 {

	public final Executor executor;

	public final ch console;

	public ConsoleStub(Executor executor, ch console) {
		// Registers this object under ap0.Zo, so a same-process queryLocalInterface with that
		// descriptor returns this stub directly.
		this.attachInterface(this, ap0.Zo);
		this.executor = executor;
		this.console = console;
	}

	@Override
	public final IBinder asBinder() {
		return (IBinder) this;
	}

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		String DESCRIPTOR = ap0.Zo;

        // Only user codes 1 to 16777215 must carry the interface token; the interface query code
        // is answered without it.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface(DESCRIPTOR);
        }

        if (code == 1598968902) { // IBinder.INTERFACE_TRANSACTION
            reply.writeString(DESCRIPTOR);
            return true;
        } else if (code == 16777215) { // interface version query
            reply.writeNoException();
            reply.writeInt(1);
            return true;
        } else {
            final Executor executor = this.executor;

            if (code != 1) {
                if (code != 2) {
                    // Codes other than 1 and 2 fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }

                data.readInt();
                // Clears the caller's identity while the task is submitted; the finally block
                // restores it even if execute throws.
                final long id = Binder.clearCallingIdentity();

                try {
                	final ch console = this.console;
                	Objects.requireNonNull(console);
                    executor.execute(new pp(2, console));
                } catch (RejectedExecutionException e) {
					// A rejected task is dropped after logging, and the caller still gets a normal
					// reply below.
					Log.e("IsolateUsableState", "Console clear dropped", e);
				}
				finally {
                    Binder.restoreCallingIdentity(id);
                }

                reply.writeNoException();
            } else {
                // The leading int is discarded but must be read so the following fields line up;
                // the six reads below must match the sender's write order exactly.
                data.readInt();
                final int level = data.readInt();
                final String sourceId = data.readString();
                final String msg = data.readString();
                final int lineNumber = data.readInt();
                final int column = data.readInt();
                final String stackTrace = data.readString();
                final long id = Binder.clearCallingIdentity();

                try {
                    // Posting to the executor moves message handling off the binder thread that
                    // delivered the transaction.
                    executor.execute(new gs0(this, level, sourceId, msg, lineNumber, column, stackTrace));
                } catch (RejectedExecutionException e) {
                    Log.e("IsolateUsableState", "Console message dropped", e);
                } finally {
                    Binder.restoreCallingIdentity(id);
                }

                reply.writeNoException();
            }

            return true;
        }
	}
}
