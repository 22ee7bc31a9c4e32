package unnamed;

import java.util.Map;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers; members as their callers use them.
public class CommandType {
    public static Map BY_ID;
}
