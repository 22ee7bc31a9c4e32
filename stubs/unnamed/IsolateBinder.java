package unnamed;

// Stand-in for renamed library internals (androidx-javascriptengine) that the mixed classes reach; members as their callers use them.
// Binder calls: the callers catch RemoteException (and DeadObjectException) around them.
public class IsolateBinder {
    public void registerCallback(ConsoleStub p0) throws android.os.RemoteException {
    }

    public void shutdown() throws android.os.RemoteException {
    }
}
