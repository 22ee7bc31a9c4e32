package unnamed;

// Stand-in for renamed library internals (gms-base) used by TraceHelper; members as their callers use them.
public class CompletableValue {
    public void complete(Object p0) {
    }
}
