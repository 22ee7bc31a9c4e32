package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder and by stand-ins ReportController; members as their callers use them.
public class ReportManager {
    public void sendReports(Object p0, SerialWorker p1) {
    }
}
