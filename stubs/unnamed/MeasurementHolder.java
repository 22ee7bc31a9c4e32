package unnamed;

// Stand-in for renamed library internals (firebase-measurement) that the mixed classes reach; members as their callers use them.
public class MeasurementHolder {
    public MeasurementService service;
}
