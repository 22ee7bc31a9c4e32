package unnamed;

// Stand-in for renamed library internals (cronet) used by DelegatingHolder; members as their callers use them.
public class IdleConnectionPool {
    public IdleConnectionPool() {
    }

    public IdleConnectionPool(Object p0, int p1, long p2) {
    }
}
