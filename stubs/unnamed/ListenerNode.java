package unnamed;

// Stand-in for renamed library internals (guava) that the mixed classes reach; members as their callers use them.
public class ListenerNode {
    public volatile ListenerNode next;
}
