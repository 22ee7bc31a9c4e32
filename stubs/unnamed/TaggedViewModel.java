package unnamed;

import java.util.Map;

// Stand-in for renamed library internals (androidx-other) that the first commit lacks; used by ScriptHelpers; members as their callers use them.
public class TaggedViewModel {
    public Map tags;
}
