package unnamed;

// Stand-in for renamed library internals (androidx-javascriptengine) that the mixed classes reach; members as their callers use them.
public class IsolateBinder {
    public void registerCallback(ConsoleStub p0) {
    }

    public void shutdown() {
    }
}
