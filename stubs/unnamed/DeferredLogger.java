package unnamed;

import java.util.concurrent.atomic.AtomicReference;

// Stand-in for renamed library internals (unidentified library) used by LoggerHolder; members as their callers use them.
public class DeferredLogger extends FlagsBase {
    public static AtomicReference config;
    public Object delegate;
    public static boolean forceSimpleLogger;
    public Object name;
    public static boolean useDefaultConfig;
    public static boolean useSimpleLogger;

    public DeferredLogger() {
    }

    public DeferredLogger(String p0) {
    }

    public static void onConfigured() {
    }
}
