package unnamed;

// Stand-in for renamed library internals (androidx-other) used by SqliteStatementWrapper2, VariantHolder and by stand-ins PreferenceDao; members as their callers use them.
public interface SupportSqliteStatement {
}
