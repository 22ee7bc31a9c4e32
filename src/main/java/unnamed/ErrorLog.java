package unnamed;

import android.view.View;

import com.mimeno.jcross.UApp;

/**
 * Reports an inconsistency that the caller steps over.
 */
public final class ErrorLog {
    private ErrorLog() {
    }

    public static void report(String message) {
        UApp.logException(new Exception(message), false);
    }

    public static void logView(View view, String message) {
        report(message + view);
    }
}
