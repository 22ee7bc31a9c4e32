package androidx.work.impl;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class WorkDatabase_Impl extends WorkDatabase {
    public void assertNotSuspendingTransaction() {
    }

    public void beginTransaction() {
    }

    public void endTransaction() {
    }

    public void setTransactionSuccessful() {
    }
}
