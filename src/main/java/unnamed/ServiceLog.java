/*
 * Writes one log line under the tag Measurement at a fixed android.util.Log priority, joining its
 * parts with spaces. Each helper reorders its arguments so that the message comes first, then
 * calls log.
 */
package unnamed;

import android.util.Log;

/**
 * One level of Logger3's service log: the message is the String part, the other parts are its
 * values (any order the callers use).
 */
public final class ServiceLog {
    public final int level;

    public ServiceLog(int level) {
        this.level = level;
    }

    public void log(Object... parts) {
        StringBuilder message = new StringBuilder();
        Throwable error = null;
        for (Object part : parts) {
            // Only the first Throwable is kept for its stack trace; any later Throwable is
            // appended as text like any other part.
            if (part instanceof Throwable && error == null) {
                error = (Throwable) part;
            } else {
                if (message.length() > 0) {
                    message.append(' ');
                }
                // A null part is appended as the text null.
                message.append(part);
            }
        }
        // level is passed to Log.println as the priority, for example Log.DEBUG or Log.WARN.
        Log.println(level, "Measurement", error == null ? message.toString() : message + "\n" + Log.getStackTraceString(error));
    }

    public void logValue(Object value, String message) {
        log(message, value);
    }

    public void logWithArgs(Object a, Object b, String message) {
        log(message, a, b);
    }

    public void logMessage(String message, Object a, Object b, Object c) {
        log(message, a, b, c);
    }

    public void c(Object value, String message) {
        log(message, value);
    }
}
