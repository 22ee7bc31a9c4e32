package unnamed;

import java.util.concurrent.atomic.AtomicReference;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class AsyncState {
    public AtomicReference reference;
}
