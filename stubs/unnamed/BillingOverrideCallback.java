package unnamed;

// Stand-in for renamed library internals (play-billing) used by DispatchRunnable; members as their callers use them.
public class BillingOverrideCallback {
    public Object fallback;
    public Object logger;
    public int operationCode;
    public Object resultConsumer;

    public void onFailure(Throwable p0) {
    }
}
