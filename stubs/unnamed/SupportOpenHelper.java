package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by DatabaseOpenHelperHolder, TaskRunnable2 and by stand-ins RoomDatabase; members as their callers use them.
public class SupportOpenHelper {
    public Object r() {
        return null;
    }
}
