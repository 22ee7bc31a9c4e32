package unnamed;

import java.util.Set;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder and by stand-ins Constraints; members as their callers use them.
public class ContentUriTriggers {
    public Set triggers;
}
