package unnamed;

import java.util.concurrent.Executor;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder, VariantHolder and by stand-ins ServiceFactory, Task; members as their callers use them.
public class Clock {
    public Executor executor;

    public Clock() {
    }

    public Clock(Executor p0, Cache p1, BuildingIcons p2, ContextHolder2 p3, ContextHolder2 p4) {
    }
}
