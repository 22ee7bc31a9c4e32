package unnamed;

// Stand-in for renamed library internals (play-billing) used by SequentialExecutorWorker and by stand-ins BillingBroadcastReceiver; members as their callers use them.
public class BroadcastManager {
    public Object listener;
}
