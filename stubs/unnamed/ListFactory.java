package unnamed;

import java.util.ArrayList;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class ListFactory {
    public static Iterable listOf(Object p0) {
        return null;
    }

    public static Iterable toReadOnly(ArrayList p0) {
        return null;
    }
}
