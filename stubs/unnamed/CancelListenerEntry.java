package unnamed;

import java.util.concurrent.Executor;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class CancelListenerEntry {
    public CancelListenerEntry() {
    }

    public CancelListenerEntry(Executor p0, TaskCancelListener p1) {
    }
}
