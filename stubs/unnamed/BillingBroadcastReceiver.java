package unnamed;

// Stand-in for renamed library internals (play-billing) that the first commit lacks; used by SequentialExecutorWorker; members as their callers use them.
public class BillingBroadcastReceiver {
    public BroadcastManager manager;
}
