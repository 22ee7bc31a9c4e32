package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers; members as their callers use them.
public class BooleanValue implements ScriptValue {
}
