/*
 * Groups static failure helpers, consent-update failure logging and a set of service log channels.
 * report and reportError pass a new Exception to UApp.logException and return. Every other static
 * helper throws an IllegalStateException or a NullPointerException, so its caller never continues.
 */
package unnamed;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.mimeno.jcross.UApp;

/**
 * Failure reporting: the static checks throw, report() logs. An instance is the listener that
 * logs a failed consent information update.
 */
public final class Logger3 extends AppLogger implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    public final int kind;

    public Logger3(int kind) {
        this.kind = kind;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError error) {
        // The event name is "consent_fl_" followed by the form error's numeric code.
        UApp.instance.logEvent("consent_fl_" + error.getErrorCode());
    }

    public static void report() {
        UApp.logException(new Exception("unexpected state"), false);
    }

    public static void reportError(String message) {
        UApp.logException(new Exception(message), false);
    }

    /**
     * Throws despite its name, so the caller's next statement is never reached.
     */
    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void warn(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * Throws a NullPointerException carrying the message and does not log.
     */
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

    // ---- library role: the measurement service's logger (channels by level) ---------------------------------
    public final ServiceLog error = new ServiceLog(android.util.Log.ERROR);
    /**
     * Each channel is a ServiceLog bound to an Android log priority; verbose and n share VERBOSE.
     */
    public final ServiceLog warnings = new ServiceLog(android.util.Log.WARN);
    public final ServiceLog verbose = new ServiceLog(android.util.Log.VERBOSE);
    public final ServiceLog trace = new ServiceLog(android.util.Log.DEBUG);
    public final ServiceLog n = new ServiceLog(android.util.Log.VERBOSE);

    /** An app id shown in the log without revealing it. */
    public static String sanitize(String appId) {
        // Keeps only the length, for example "abc" becomes "<3>"; null stays null.
        return appId == null ? null : "<" + appId.length() + ">";
    }
}
