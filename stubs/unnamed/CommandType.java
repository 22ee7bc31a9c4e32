package unnamed;

import java.util.Map;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class CommandType {
    public static Map BY_ID;
}
