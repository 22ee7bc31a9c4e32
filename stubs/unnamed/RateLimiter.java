package unnamed;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder; members as their callers use them.
public class RateLimiter {
    public boolean tryAcquire(int p0) {
        return false;
    }
}
