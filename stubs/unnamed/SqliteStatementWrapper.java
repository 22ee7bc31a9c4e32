package unnamed;

import android.database.sqlite.SQLiteStatement;

// Stand-in for renamed library internals (androidx-room/sqlite) used by SqliteStatementWrapper2, VariantHolder, VersionedBlob and by stand-ins BlobInputStream; members as their callers use them.
public class SqliteStatementWrapper {
    public Object inflater;

    public SqliteStatementWrapper() {
    }

    public SqliteStatementWrapper(SQLiteStatement p0) {
    }

    public void bindNull(int p0) {
    }

    public void bindString(int p0, String p1) {
    }

    public void close() {
    }
}
