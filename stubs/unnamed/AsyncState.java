package unnamed;

import java.util.concurrent.atomic.AtomicReference;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker; members as their callers use them.
public class AsyncState {
    public AtomicReference reference;
}
