package unnamed;

// Stand-in for renamed library internals (androidx-room/sqlite) used by MultiRoleAdapter and by stand-ins FrameworkSqlDatabase, TableSchema; members as their callers use them.
public class SqlDatabase {
}
