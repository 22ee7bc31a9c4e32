package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TaskRunnable2 and by stand-ins RoomDatabase and by 1 library file that nothing calls; members as their callers use them.
public class SupportOpenHelper {
    public Object r() {
        return null;
    }
}
