package unnamed;

import java.util.ArrayList;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ListFactory {
    public static Iterable listOf(Object p0) {
        return null;
    }

    public static Iterable toReadOnly(ArrayList p0) {
        return null;
    }
}
