package unnamed;

import java.util.Map;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder; members as their callers use them.
public class EmptyMapHolder {
    public static Map INSTANCE;
}
