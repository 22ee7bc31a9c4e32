package unnamed;

import android.view.View;

import com.mimeno.jcross.UApp;

/**
 * Reports an inconsistency that the caller steps over.
 */
public final class ErrorLog {
    private ErrorLog() {
    }

    /** A failed state check (library code's checkState). */
    public static void fail() {
        throw new IllegalStateException();
    }

    public static void report(String message) {
        UApp.logException(new Exception(message), false);
    }

    public static void logView(View view, String message) {
        report(message + view);
    }

    /** An enum value the code does not know: reported, the caller then gives up. */
    public static void unknownValue(Object value, String message) {
        report(message + value);
    }
}
