package unnamed;

import java.util.HashMap;
import java.util.HashSet;

// Stand-in for renamed library internals (androidx-room/sqlite) used by MultiRoleAdapter; members as their callers use them.
public class TableSchema {
    public TableSchema() {
    }

    public TableSchema(String p0, HashMap p1, HashSet p2, HashSet p3) {
    }

    public static TableSchema read(SqlDatabase p0, String p1) {
        return null;
    }
}
