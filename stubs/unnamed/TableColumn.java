package unnamed;

// Stand-in for renamed library internals (androidx-room/sqlite) used by MultiRoleAdapter; members as their callers use them.
public class TableColumn {
    public TableColumn() {
    }

    public TableColumn(String p0, String p1, boolean p2, int p3, Object p4, int p5) {
    }
}
