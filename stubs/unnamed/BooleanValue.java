package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ScriptHelpers; members as their callers use them.
public class BooleanValue implements ScriptValue {
}
