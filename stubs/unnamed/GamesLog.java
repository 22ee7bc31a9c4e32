package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SpanTextUtils, TraceHelper, VariantHolder and by 3 library files that nothing calls; members as their callers use them.
public class GamesLog {
    public static Object MARKER;

    public static void debug(String p0, String p1) {
    }

    public static String tag(String p0) {
        return null;
    }

    public static void warn(String p0, String p1) {
    }

    public static void addSuppressed(Throwable target, Throwable suppressed) {
        if (target != suppressed) {
            target.addSuppressed(suppressed);
        }
    }
}
