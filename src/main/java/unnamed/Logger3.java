package unnamed;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.mimeno.jcross.UApp;

/**
 * Failure reporting: the static checks throw, report() logs. An instance is the listener that
 * logs a failed consent information update.
 */
public final class Logger3 implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    public final int kind;

    public Logger3(int kind) {
        this.kind = kind;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError error) {
        UApp.instance.logEvent("consent_fl_" + error.getErrorCode());
    }

    public static void report() {
        UApp.logException(new Exception("unexpected state"), false);
    }

    public static void reportError(String message) {
        UApp.logException(new Exception(message), false);
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void warn(String message) {
        throw new IllegalStateException(message);
    }

    public static void log(String message) {
        throw new NullPointerException(message);
    }

    public static void reportNull(String message) {
        throw new NullPointerException(message);
    }

    public static void nullReference(String message) {
        throw new NullPointerException(message);
    }

    public static void unreachable() {
        throw new IllegalStateException("unreachable");
    }
}
