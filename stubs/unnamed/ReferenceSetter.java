package unnamed;

import java.util.concurrent.atomic.AtomicReference;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class ReferenceSetter {
    public ReferenceSetter() {
    }

    public ReferenceSetter(int p0, AtomicReference p1) {
    }
}
