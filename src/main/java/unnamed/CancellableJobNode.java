/*
 * Coroutine job that owns a ChannelBuffer and forwards the iterator and resume operations to it.
 * Completing the job closes the channel, while cancelling the job or a job failure closes or
 * cancels it. installHandler registers a single close handler through compare-and-swap on the
 * channel's handler slot, and runs the handler at once if the channel has already closed.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.JobCancellationException;

import sun.misc.Unsafe;

public final class CancellableJobNode extends CoroutineBase implements ProducerHandle, ChannelAccess {
    public final ChannelBuffer state;

    public final void onCompletion(Object value) {
        GlobalHelpers.closeChannel(this.state);
    }

    public final void installHandler(ResumeOnFailure handler) {
        ChannelBuffer channel = this.state;
        // getClass() here only forces a NullPointerException if state is null.
        channel.getClass();
        long offset = ChannelBuffer.CLOSE_HANDLER_OFFSET;

        Unsafe unsafe;
        // First tries to claim the empty slot; a failed swap is retried only while the slot still
        // reads null.
        do {
            unsafe = UnsafeHolder.UNSAFE;
            if (unsafe.compareAndSwapObject(channel, ChannelBuffer.CLOSE_HANDLER_OFFSET, null, handler)) {
                return;
            }
        } while (unsafe.getObjectVolatile(channel, offset) == null);

        // The slot now holds something else. The closed marker means the channel closed before any
        // handler was set, the invoked marker means a handler already ran, and any other value is
        // a registered handler.
        while (true) {
            Object current = UnsafeHolder.UNSAFE.getObjectVolatile(channel, offset);
            if (current != ChannelSymbols.HANDLER_CLOSED) {
                if (current != ChannelSymbols.HANDLER_INVOKED) {
                    ErrorReport.failWithValue(current, "Another handler is already registered: ");
                    return;
                }

                Check.illegalState("Another handler was already registered and successfully invoked");
                return;
            }

            // already closed: mark the handler as invoked and run it with the close cause
            StatusCode invoked = ChannelSymbols.HANDLER_INVOKED;

            Unsafe casUnsafe;
            do {
                casUnsafe = UnsafeHolder.UNSAFE;
                // Swapping closed to invoked lets the handler run at most once; if the slot
                // changed in the meantime, the outer loop reads it again.
                if (casUnsafe.compareAndSwapObject(channel, ChannelBuffer.CLOSE_HANDLER_OFFSET, current, invoked)) {
                    handler.invoke(channel.getCloseCause());
                    return;
                }
            } while (casUnsafe.getObjectVolatile(channel, offset) == current);
        }
    }

    public final void cancel(CancellationException cause) {
        if (!this.isCancelled()) {
            // A null cause becomes a JobCancellationException that names this job; a job that is
            // already cancelled ignores the call.
            if (cause == null) {
                cause = new JobCancellationException(this.cancellationMessage(), (Throwable) null, this);
            }

            this.cancelJob(cause);
        }

    }

    public final ChannelIterator iterator() {
        ChannelBuffer channel = this.state;
        channel.getClass();
        return new ChannelIterator(channel);
    }

    public final Object tryResumeWith(Continuation continuation, Object element) {
        return this.state.tryResumeWith(continuation, element);
    }

    public final Object tryPrepare(Continuation continuation) {
        return this.state.tryPrepare(continuation);
    }

    public final Object completeResume(Object element) {
        return this.state.completeResume(element);
    }

    public final void cancelJob(CancellationException cause) {
        // The channel is closed or cancelled with the cause before the job's own cancellation
        // runs.
        this.state.closeOrCancel(cause, true);
        this.cancelInternal(cause);
    }

    public final void handleJobException(Throwable exception, boolean handled) {
        // The exception goes to the context's coroutine exception handler only when closeOrCancel
        // returns false and the caller has not handled it.
        if (!this.state.closeOrCancel(exception, false) && !handled) {
            AppHelpers.handleCoroutineException(this.context, exception);
        }

    }

    public CancellableJobNode(ServiceContainer parentContext, ChannelBuffer state) {
        super(parentContext, true);
        this.state = state;
    }

    /** Runs handler once the channel is closed (awaitClose). */
    public kotlin.jvm.functions.Function0<kotlin.Unit> closeHandler;

    public final void setCloseHandler(kotlin.jvm.functions.Function0<kotlin.Unit> handler) {
        this.closeHandler = handler;
    }
}
