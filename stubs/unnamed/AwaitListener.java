package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils and by stand-ins TaskImpl; members as their callers use them.
public class AwaitListener implements TaskCancelListener {
    public Object latch;

    public AwaitListener() {
    }

    public AwaitListener(int p0) {
    }
}
