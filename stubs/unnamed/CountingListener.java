package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by SharedUtils and by stand-ins TaskImpl; members as their callers use them.
public class CountingListener implements TaskCancelListener {
    public CountingListener() {
    }

    public CountingListener(int p0, TaskImpl p1) {
    }
}
