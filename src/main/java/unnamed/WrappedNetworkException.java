/*
 * Adapts a platform network exception to the Chromium NetworkException type. It keeps the platform
 * exception for error-code and retry queries, and copies its message and the stack trace of the
 * deepest cause.
 */
package unnamed;

import android.net.http.QuicException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.chromium.net.NetworkException;

/** Wraps {@link android.net.http.NetworkException} as {@link NetworkException}. */
public final class WrappedNetworkException extends NetworkException {
    public final android.net.http.NetworkException platformException;

    public WrappedNetworkException(
            android.net.http.NetworkException exception, boolean allowQuicException) {
        super(exception.getMessage(), null);
        this.platformException = exception;
        linkCauses(this, exception);

        // This check runs after causes are linked; passing allowQuicException as true lets a
        // QuicException be wrapped.
        if (!allowQuicException && exception instanceof QuicException) {
            throw new IllegalArgumentException(
                    "Translating QuicException as NetworkException results in loss of "
                            + "information. Make sure you handle QuicException first. See the "
                            + "stacktrace for where the translation is being performed, and the "
                            + "cause for the exception being translated.",
                    exception);
        }
    }

    /**
     * Adds {@code cause} to the suppressed exceptions of {@code base} and gives {@code base} the
     * stack trace of the deepest cause in the chain.
     */
    public static void linkCauses(NetworkException base, Throwable cause) {
        base.addSuppressed(cause);
        Set<Throwable> exceptionsInChain = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = cause;
        // The identity set ends the walk when a cause repeats, so a cyclic chain stops instead of
        // looping. The last cause reached supplies the stack trace.
        while (current.getCause() != null && exceptionsInChain.add(current.getCause())) {
            current = current.getCause();
        }
        base.setStackTrace(current.getStackTrace());
    }

    @Override
    public final int getCronetInternalErrorCode() {
        // The internal error code is the fixed value -508 for every wrapped exception.
        return -508;
    }

    @Override
    public final boolean immediatelyRetryable() {
        // Retry advice and the error code both come straight from the platform exception.
        return platformException.isImmediatelyRetryable();
    }

    @Override
    public final int getErrorCode() {
        return platformException.getErrorCode();
    }
}
