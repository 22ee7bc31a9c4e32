package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class MeasurementLogger {
    public LogChannel errors;
    public LogChannel verbose;
    public LogChannel warnings;

    public String getTag() {
        return null;
    }
}
