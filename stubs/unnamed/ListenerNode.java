package unnamed;

// Stand-in for renamed library internals (guava) that the first commit lacks; used by AtomicHelperBase, AtomicHelperUpdaters, FutureAtomicHelper, LockingAtomicHelper; members as their callers use them.
public class ListenerNode {
    public volatile ListenerNode next;
}
