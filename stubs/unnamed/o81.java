package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter, TaskRunnable2 and by stand-ins RoomDatabase, hh, id0 and by 1 library file that nothing calls; members as their callers use them.
public class o81 {
    public o81() {
    }

    public o81(int p0, String p1, Object p2, boolean p3) {
    }
}
