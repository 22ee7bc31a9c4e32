package unnamed;

import java.util.concurrent.atomic.AtomicReference;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker and by stand-ins TaskChain; members as their callers use them.
public class ReferenceSetter {
    public ReferenceSetter() {
    }

    public ReferenceSetter(int p0, AtomicReference p1) {
    }
}
