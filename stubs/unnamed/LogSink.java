package unnamed;

import java.util.logging.Level;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner and by stand-ins LogDispatcher; members as their callers use them.
public class LogSink {
    public void dispatch(String p0, Level p1, boolean p2) {
    }
}
