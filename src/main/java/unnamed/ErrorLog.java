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

    /** The messages recorded for a failure (the ads SDK's error list of a parse). */
    public final java.util.ArrayList<String> messages = new java.util.ArrayList<>();

    public static ErrorLog of(Throwable error) {
        return new ErrorLog();
    }

    /** Library role (an outlined throw of a collection copy): the requested capacity is too small. */
    public static void report() {
        throw new IllegalArgumentException();
    }
}
