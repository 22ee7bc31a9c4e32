package unnamed;

import sun.misc.Unsafe;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CancellableJobNode, DisposeOnCancelHandler, MultiRoleAdapter, RegisterSelectForReceiveRef, TaskQueue; members as their callers use them.
public class UnsafeHolder {
    public static Unsafe UNSAFE;
    public static Unsafe unsafe;
}
