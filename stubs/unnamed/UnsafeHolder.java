package unnamed;

import sun.misc.Unsafe;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class UnsafeHolder {
    public static Unsafe UNSAFE;
    public static Unsafe unsafe;
}
