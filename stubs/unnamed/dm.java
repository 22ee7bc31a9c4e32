package unnamed;

import java.util.logging.Logger;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class dm {
    public static Logger a;
}
