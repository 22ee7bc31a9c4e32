package unnamed;

import java.util.logging.Level;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class FlagsBase {
    public Object name;

    public boolean isLoggable(Level p0) {
        return false;
    }
}
