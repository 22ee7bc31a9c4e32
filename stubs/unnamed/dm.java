package unnamed;

import java.util.logging.Logger;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class dm {
    public static Logger a;
}
