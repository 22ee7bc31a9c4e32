package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class RequestRegistry {
    public static Object lock;
    public static KeyedMap pending;
}
