package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class CronetEngineState {
    public AtomicInteger activeRequestCount;
}
