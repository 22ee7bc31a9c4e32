package unnamed;

import android.util.Log;

// Stand-in for renamed library internals (measurement) that the mixed classes reach: one level of the service log.
public class LogChannel {
    public final int level;

    public LogChannel() {
        this(Log.DEBUG);
    }

    public LogChannel(int level) {
        this.level = level;
    }

    /** Logs the String parts as the message; a Throwable among the parts is logged with it. */
    public void log(Object... parts) {
        StringBuilder message = new StringBuilder();
        Throwable error = null;
        for (Object part : parts) {
            if (part instanceof Throwable && error == null) {
                error = (Throwable) part;
            } else {
                if (message.length() > 0) {
                    message.append(' ');
                }
                message.append(part);
            }
        }
        Log.println(level, "Measurement", error == null ? message.toString() : message + "\n" + Log.getStackTraceString(error));
    }
}
