package unnamed;

import sun.misc.Unsafe;

// Stand-in for renamed library internals (unidentified library) used by CancellableJobNode, MultiRoleAdapter and by 3 library files that nothing calls; members as their callers use them.
public class UnsafeHolder {
    public static Unsafe UNSAFE;
    public static Unsafe unsafe;
}
