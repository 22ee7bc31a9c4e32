package unnamed;

import java.util.logging.Level;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class LogSink {
    public void dispatch(String p0, Level p1, boolean p2) {
    }
}
