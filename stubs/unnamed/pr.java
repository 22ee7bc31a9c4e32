package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by PreferencesFilterCollector, StopSignalAction, TraceHelper and by stand-ins ContextContinuation, ContinuationImpl, PendingReceive, RestrictedContinuation and 2 more; members as their callers use them.
public class pr {
    public ServiceContainer getContext() {
        return null;
    }
}
