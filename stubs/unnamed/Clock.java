package unnamed;

import java.util.concurrent.Executor;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class Clock {
    public Executor executor;

    public Clock() {
    }

    public Clock(Executor p0, Cache p1, BuildingIcons p2, ContextHolder2 p3, ContextHolder2 p4) {
    }
}
