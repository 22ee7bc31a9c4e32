package unnamed;

// Stand-in for renamed library internals (guava) used by AtomicHelperBase and by 3 library files that nothing calls; members as their callers use them.
public class WaiterNode {
    public volatile Thread thread;
    public volatile WaiterNode next;
}
