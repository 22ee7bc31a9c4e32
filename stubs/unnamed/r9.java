package unnamed;

import sun.misc.Unsafe;

// Stand-in for renamed library internals (unidentified library) used by RefCountedNode; members as their callers use them.
public class r9 {
    public static Unsafe a;
}
