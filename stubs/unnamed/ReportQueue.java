package unnamed;

// Stand-in for renamed library internals (firebase) used by DispatchRunnable2; members as their callers use them.
public class ReportQueue {
    public double base;
    public double ratePerMinute;
    public ReportQueueState state;

    public double attemptCount() {
        return 0d;
    }

    public void sendReport(CrashReport p0, CompletionListener p1) {
    }
}
