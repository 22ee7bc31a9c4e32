package unnamed;

import android.util.Log;

// Stand-in for a renamed Firebase measurement internal: the measurement log as HttpTask types 6/7 use it (the
// upload size statistic, the error and warning sink). The services' log (AppServices.logger, a Logger3) is one.
public class AppLogger {
    public final Stat sizeStats = new Stat();
    public final Sink sink = new Sink();

    /** An app id as the log shows it. */
    public static String maskId(String appId) {
        return Logger3.sanitize(appId);
    }

    public static class Stat {
        public void record(int value, String message) {
            Log.v("FA", message + ": " + value);
        }
    }

    public static class Sink {
        public void error(Object id, Throwable error, String message) {
            Log.e("FA", message + ": " + id, error);
        }

        public void warn(Throwable error, String message) {
            Log.w("FA", message, error);
        }
    }
}
