package unnamed;

import java.lang.reflect.InvocationHandler;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter; members as their callers use them.
public class BoundaryCasts {
    public static Object cast(Class p0, InvocationHandler p1) {
        return null;
    }
}
