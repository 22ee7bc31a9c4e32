package unnamed;

// Stand-in for renamed library internals (guava) that the mixed classes reach; members as their callers use them.
public class WaiterNode {
    public volatile Thread thread;
    public volatile WaiterNode next;
}
