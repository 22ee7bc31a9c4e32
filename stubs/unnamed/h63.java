package unnamed;

import java.util.ArrayList;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class h63 {
    public static Object q(ArrayList p0) {
        return null;
    }
}
