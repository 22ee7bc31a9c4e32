package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils and by stand-ins TaskImpl; members as their callers use them.
public class CountingListener implements TaskCancelListener {
    public CountingListener() {
    }

    public CountingListener(int p0, TaskImpl p1) {
    }
}
