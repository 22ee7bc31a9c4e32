package androidx.work.impl;

import android.database.Cursor;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class WorkDatabase_Impl extends WorkDatabase {
    public void assertNotSuspendingTransaction() {
    }

    public void beginTransaction() {
    }

    public void endTransaction() {
    }

    public Cursor query(Object p0, Object p1) {
        return null;
    }

    public void setTransactionSuccessful() {
    }
}
