package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TraceHelper and by stand-ins ContextContinuation, ContinuationImpl, PendingReceive, RestrictedContinuation and 2 more and by 2 library files that nothing calls; members as their callers use them.
public class pr {
    public ServiceContainer getContext() {
        return null;
    }
}
