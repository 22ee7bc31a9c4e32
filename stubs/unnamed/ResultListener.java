package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable2, MultiTypeHolder and by stand-ins BillingConnection, ListenerRunnable, TaskContinuation; members as their callers use them.
public class ResultListener {
}
