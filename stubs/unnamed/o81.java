package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by DelegatingAdapter, FeatureKey, TaskRunnable2 and by stand-ins RoomDatabase, hh, id0; members as their callers use them.
public class o81 {
    public o81() {
    }

    public o81(int p0, String p1, Object p2, boolean p3) {
    }
}
