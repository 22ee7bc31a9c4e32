package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

// Stand-in for renamed library internals (androidx-room/sqlite) used by TaskRunnable2; members as their callers use them.
public class InvalidationTrackerOwner {
    public RoomDatabase c;
    public AtomicBoolean d;
    public DatabaseConnection f;
    public Iterable h;

    public boolean a() {
        return false;
    }
}
