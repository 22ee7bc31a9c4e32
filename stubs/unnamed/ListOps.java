package unnamed;

import java.util.List;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class ListOps {
    public static Object firstOrNull(List p0) {
        return null;
    }

    public static Object last(List p0) {
        return null;
    }
}
