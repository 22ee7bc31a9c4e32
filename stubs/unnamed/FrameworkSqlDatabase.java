package unnamed;

// Stand-in for renamed library internals (androidx-room/sqlite) used by MultiRoleAdapter; members as their callers use them.
public class FrameworkSqlDatabase extends SqlDatabase {
    public void execSQL(String p0) {
    }
}
