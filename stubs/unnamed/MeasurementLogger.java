package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by TaskRunner and by stand-ins MeasurementService; members as their callers use them.
public class MeasurementLogger {
    public LogChannel errors;
    public LogChannel verbose;
    public LogChannel warnings;

    public String getTag() {
        return null;
    }
}
