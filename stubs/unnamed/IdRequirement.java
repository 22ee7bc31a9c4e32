package unnamed;

// Stand-in for renamed library internals (tink) that the mixed classes reach; members as their callers use them.
public class IdRequirement {
    public static Object of(byte[] p0) {
        return null;
    }
}
