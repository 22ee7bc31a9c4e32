package unnamed;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public interface yf {
    void onSuccess(Object p0);
}
