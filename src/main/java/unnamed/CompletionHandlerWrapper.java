/*
 * Wraps one of three failure handlers, chosen by kind. Kind 0 cancels a ScheduledFuture, 1 passes
 * the Throwable to an Invoker, and any other value disposes a Cancellable. toString names the
 * wrapped handler in the same three ways.
 */
package unnamed;

import java.util.concurrent.ScheduledFuture;

public final class CompletionHandlerWrapper implements ErrorCallback {
    public final int kind;
    public final Object handle;

    public CompletionHandlerWrapper(int kind, Object handle) {
        this.kind = kind;
        this.handle = handle;
    }

    @Override
    public final void onFailure(Throwable e) {
        switch (kind) {
            // cancel(false) does not interrupt a task that is already running, and the Throwable
            // is ignored.
            case 0: ((ScheduledFuture)handle).cancel(false); break;
            case 1: ((Invoker)handle).invoke(e); break;
            default: ((Cancellable)handle).dispose();
        }
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                return "CancelFutureOnCancel["
                        + (ScheduledFuture)handle
                        + "]";
            case 1:
                return "CancelHandler.UserSupplied["
                        + ((Invoker)handle).getClass().getSimpleName()
                        + "@" + ResourceUtils.hexAddress(this)
                        + "]";
            default:
                return "DisposeOnCancel["
                        + (Cancellable)handle
                        + "]";
        }
    }
}
