package unnamed;

import java.util.logging.Level;

// Stand-in for renamed library internals (unidentified library) used by LoggerHolder, TaskRunner and by stand-ins ConfiguredLogger, DeferredLogger and by 2 library files that nothing calls; members as their callers use them.
public class FlagsBase {
    public Object name;

    public boolean isLoggable(Level p0) {
        return false;
    }
}
