/*
 * An immutable record of how a cancellable continuation finished: its result plus an optional
 * cancel handler, onCancellation callback, idempotentResume value and cancellation cause. copy
 * builds a changed instance instead of mutating this one, and isCancelled is true exactly when a
 * cause is set. invokeHandlers runs the handler first and the callback second, both with the same
 * cause. equals and hashCode cover all five fields.
 */
package continuation;

import continuation.functions.OnCancellation;
import continuation.runtime.DefaultConstructorMarker;
import continuation.runtime.Intrinsics;

final class CompletedContinuation {
    public final Object result;
    public final CancelHandler cancelHandler;
    public final OnCancellation onCancellation;
    public final Object idempotentResume;
    public final Throwable cancelCause;

    public CompletedContinuation(Object result, CancelHandler cancelHandler, OnCancellation onCancellation, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }
    /**
     * Each set bit in mask replaces one argument with null: 2 for cancelHandler, 4 for
     * onCancellation, 8 for idempotentResume and 16 for cancelCause. Bit 1 is not checked, so
     * result is always kept. With mask 6, both handlers become null while result, idempotentResume
     * and cancelCause come through.
     */
    public CompletedContinuation(Object result, CancelHandler cancelHandler, OnCancellation onCancellation, Object idempotentResume, Throwable cancelCause, int mask, DefaultConstructorMarker marker) {
        this(result, (mask & 2) != 0 ? null : cancelHandler, (mask & 4) != 0 ? null : onCancellation, (mask & 8) != 0 ? null : idempotentResume, (mask & 16) != 0 ? null : cancelCause);
    }



    /**
     * Each set mask bit takes that field from original instead of from the argument: bit 1 for
     * result, then 2, 4, 8 and 16 for the other fields in declaration order. With mask 30, only
     * result comes from the argument, which gives a copy with a new result and every other field
     * kept. marker is ignored.
     */
    public static CompletedContinuation copy(CompletedContinuation original, Object result, CancelHandler cancelHandler, OnCancellation onCancellation, Object idempotentResume, Throwable cancelCause, int mask, Object marker) {
        if ((mask & 1) != 0) {
            result = original.result;
        }
        if ((mask & 2) != 0) {
            cancelHandler = original.cancelHandler;
        }
        if ((mask & 4) != 0) {
            onCancellation = original.onCancellation;
        }
        if ((mask & 8) != 0) {
            idempotentResume = original.idempotentResume;
        }
        if ((mask & 16) != 0) {
            cancelCause = original.cancelCause;
        }
        return original.copy(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    public final CompletedContinuation copy(Object result, CancelHandler cancelHandler, OnCancellation onCancellation, Object idempotentResume, Throwable cancelCause) {
        return new CompletedContinuation(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    public final boolean isCancelled() {
        return this.cancelCause != null;
    }

    /**
     * Handlers go through the invoker rather than being called directly; null fields are skipped,
     * and the handler runs before onCancellation.
     */
    public final void invokeHandlers(CancelHandlerInvoker cancelHandlerInvoker, Throwable cause) {
        CancelHandler handler = this.cancelHandler;
        if (handler != null) {
            cancelHandlerInvoker.invokeCancelHandler(handler, cause);
        }
        OnCancellation onCancellation = this.onCancellation;
        if (onCancellation != null) {
            cancelHandlerInvoker.callOnCancellation(onCancellation, cause);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Identity returns true at once; otherwise all five fields are compared with
        // Intrinsics.areEqual in declaration order.
        if (this != other) {
            if (other instanceof CompletedContinuation) {
                CompletedContinuation that = (CompletedContinuation)other;
                if (Intrinsics.areEqual(this.result, that.result)) {
                    if (Intrinsics.areEqual(this.cancelHandler, that.cancelHandler)) {
                        if (Intrinsics.areEqual(this.onCancellation, that.onCancellation)) {
                            if (Intrinsics.areEqual(this.idempotentResume, that.idempotentResume)) {
                                if (Intrinsics.areEqual(this.cancelCause, that.cancelCause)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        Object result = this.result;
        // Folds the five fields with multiplier 31 in declaration order and counts null as 0, so a
        // record whose fields are all null hashes to 0.
        int hash1 = (result != null ? result.hashCode() : 0) * 31;
        CancelHandler handler = this.cancelHandler;
        int hash2 = (hash1 + (handler != null ? handler.hashCode() : 0)) * 31;
        OnCancellation onCancellation = this.onCancellation;
        int hash3 = (hash2 + (onCancellation != null ? onCancellation.hashCode() : 0)) * 31;
        Object idempotentResume = this.idempotentResume;
        int hash4 = (hash3 + (idempotentResume != null ? idempotentResume.hashCode() : 0)) * 31;
        Throwable cancelCause = this.cancelCause;
        return hash4 + (cancelCause != null ? cancelCause.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ")";
    }
}
