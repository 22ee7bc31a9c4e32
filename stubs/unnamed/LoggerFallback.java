package unnamed;

import java.util.logging.Level;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner; members as their callers use them.
public class LoggerFallback implements MessageMarker2 {
    public LoggerFallback() {
    }

    public LoggerFallback(MultiRoleAdapter p0, Level p1) {
    }
}
