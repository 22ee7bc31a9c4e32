package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable2 and by stand-ins UrlRequestState; members as their callers use them.
public class CronetEngineState {
    public AtomicInteger activeRequestCount;
}
