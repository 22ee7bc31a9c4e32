package unnamed;

import java.util.List;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ListOps {
    public static Object firstOrNull(List p0) {
        return null;
    }

    public static Object last(List p0) {
        return null;
    }
}
