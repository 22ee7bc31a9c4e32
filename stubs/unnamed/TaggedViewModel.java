package unnamed;

import java.util.Map;

// Stand-in for renamed library internals (androidx-other) used by ScriptHelpers; members as their callers use them.
public class TaggedViewModel {
    public Map tags;
}
