package unnamed;

import java.util.concurrent.Executor;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class CancelListenerEntry {
    public CancelListenerEntry() {
    }

    public CancelListenerEntry(Executor p0, TaskCancelListener p1) {
    }
}
