package unnamed;

import java.util.List;

// Stand-in for renamed library internals (androidx-room/sqlite) used by MultiRoleAdapter; members as their callers use them.
public class TableForeignKey {
    public TableForeignKey() {
    }

    public TableForeignKey(String p0, String p1, String p2, List p3, List p4) {
    }
}
