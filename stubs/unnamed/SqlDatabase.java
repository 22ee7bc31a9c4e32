package unnamed;

// Stand-in for renamed library internals (androidx-room/sqlite) that the mixed classes reach; members as their callers use them.
public class SqlDatabase {
}
