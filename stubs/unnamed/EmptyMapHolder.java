package unnamed;

import java.util.Map;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by RequestHolder; members as their callers use them.
public class EmptyMapHolder {
    public static Map INSTANCE;
}
