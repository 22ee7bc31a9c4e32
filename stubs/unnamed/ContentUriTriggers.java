package unnamed;

import java.util.Set;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class ContentUriTriggers {
    public Set triggers;
}
