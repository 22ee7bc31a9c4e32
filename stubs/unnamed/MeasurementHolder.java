package unnamed;

// Stand-in for renamed library internals (firebase-measurement) used by TaskRunner; members as their callers use them.
public class MeasurementHolder {
    public MeasurementService service;
}
