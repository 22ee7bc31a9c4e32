package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ForwardingFlow, TraceHelper; members as their callers use them.
public class rr extends pr {
    public pr intercepted() {
        return null;
    }
}
