package unnamed;

import java.util.Map;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers; members as their callers use them.
public class ObjectValue implements ScriptValue {
    public Map properties;

    public ScriptValue get(String p0) {
        return null;
    }
}
