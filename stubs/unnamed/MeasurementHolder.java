package unnamed;

// Stand-in for renamed library internals (firebase-measurement) that the first commit lacks; used by TaskRunner; members as their callers use them.
public class MeasurementHolder {
    public MeasurementService service;
}
