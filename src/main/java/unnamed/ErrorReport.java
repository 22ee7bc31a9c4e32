package unnamed;

import com.mimeno.jcross.UApp;

/**
 * Reports a failure that the caller recovers from (to the crash report, when enabled).
 */
public final class ErrorReport {
    private ErrorReport() {
    }

    public static void report(String message) {
        UApp.logException(new Exception(message), false);
    }

    /** Fails a state check: message followed by the offending value. */
    public static void failWithValue(Object value, String message) {
        throw new IllegalStateException(message + value);
    }

    /** Throws the cause unchanged (unchecked). */
    public static void propagate(Throwable cause) {
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        throw new RuntimeException(cause);
    }
}
