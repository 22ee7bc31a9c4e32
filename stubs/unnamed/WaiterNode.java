package unnamed;

// Stand-in for renamed library internals (guava) that the first commit lacks; used by AtomicHelperBase, AtomicHelperUpdaters, FutureAtomicHelper, LockingAtomicHelper; members as their callers use them.
public class WaiterNode {
    public volatile Thread thread;
    public volatile WaiterNode next;
}
