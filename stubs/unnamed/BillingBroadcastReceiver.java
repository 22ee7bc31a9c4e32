package unnamed;

// Stand-in for renamed library internals (play-billing) used by SequentialExecutorWorker; members as their callers use them.
public class BillingBroadcastReceiver {
    public BroadcastManager manager;
}
