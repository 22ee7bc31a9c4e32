package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class RateLimiter {
    public boolean tryAcquire(int p0) {
        return false;
    }
}
