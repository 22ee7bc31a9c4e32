package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner and by stand-ins MeasurementService; members as their callers use them.
public class MeasurementExecutor {
    public void drain() {
    }
}
