package unnamed;

// Stand-in for renamed library internals (androidx-work) that the mixed classes reach; members as their callers use them.
public class WorkDatabase2 {
    public void assertNotSuspendingTransaction() {
    }

    public void beginTransaction() {
    }

    public void endTransaction() {
    }

    public void setTransactionSuccessful() {
    }
}
