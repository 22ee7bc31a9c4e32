package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TraceHelper and by 1 library file that nothing calls; members as their callers use them.
public class rr extends pr {
    public pr intercepted() {
        return null;
    }
}
