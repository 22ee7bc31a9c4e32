package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers; members as their callers use them.
public final class CoreUtils {
    public static void handleUncaughtException(Object context, Throwable error) {
        Thread t = Thread.currentThread();
        t.getUncaughtExceptionHandler().uncaughtException(t, error);
    }

    public static String format(String template, Object... args) {
        return String.format(template, args);
    }
}
