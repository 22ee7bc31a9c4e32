package unnamed;

import java.util.logging.Level;

// Stand-in for renamed library internals (unidentified library) used by LoggerHolder; members as their callers use them.
public class ConfiguredLogger extends FlagsBase {
    public static LoggerConfig DEFAULT_CONFIG;

    public ConfiguredLogger() {
    }

    public ConfiguredLogger(String p0, Level p1, Object p2, Object p3) {
    }

    public ConfiguredLogger(String p0, Object p1, Object p2, Object p3) {
    }
}
