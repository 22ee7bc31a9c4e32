package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable2 and by stand-ins ReportQueue; members as their callers use them.
public class ReportQueueState {
    public Object counter;
}
