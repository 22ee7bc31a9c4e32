package unnamed;

import java.util.List;

// Stand-in for renamed library internals (androidx-room/sqlite) used by MultiRoleAdapter; members as their callers use them.
public class TableIndex {
    public TableIndex() {
    }

    public TableIndex(String p0, boolean p1, List p2) {
    }
}
