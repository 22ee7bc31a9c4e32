package unnamed;

// Stand-in for renamed library internals (androidx-room/sqlite) used by TaskRunnable2 and by stand-ins InvalidationTrackerOwner and by 2 library files that nothing calls; members as their callers use them.
public class DatabaseConnection {
    public void a() {
    }

    public void c() {
    }

    public void h() {
    }
}
