package unnamed;

// Stand-in for renamed library internals (gms-base) that the first commit lacks; used by TraceHelper; members as their callers use them.
public class CompletableValue {
    public void complete(Object p0) {
    }
}
