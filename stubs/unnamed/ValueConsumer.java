package unnamed;

// Stand-in for renamed library internals (play-billing) that the mixed classes reach; members as their callers use them.
public interface ValueConsumer {
    void deliver(Object p0);
}
