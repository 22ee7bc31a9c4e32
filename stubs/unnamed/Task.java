package unnamed;

// Stand-in for renamed library internals (gms-base tasks) used by DelegatingHolder, MultiTypeHolder, RequestHolder, VariantHolder and by stand-ins Callback2, CallbackRegistry, CrashController, ReportUploader and 4 more and by 2 library files that nothing calls; members as their callers use them.
public class Task implements Runnable {
    public boolean canceled;

    public Task() {
    }

    public Task(Clock p0, TransportContext p1, ErrorCallback2 p2, EventPayload p3, int p4) {
    }

    public Exception getException() {
        return null;
    }

    public Object getResult() {
        return null;
    }

    public boolean isSuccessful() {
        return false;
    }

    public void run() {
    }

    /** Tells listener when the task is done; these tasks are done when handed out, so at once. */
    public Task addOnCompleteListener(Object executor, TaskCompleteListener listener) {
        listener.onComplete(this);
        return this;
    }
}
