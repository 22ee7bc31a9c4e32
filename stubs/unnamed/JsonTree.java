package unnamed;

// Stand-in for renamed library internals (androidx-javascriptengine) used by ScriptHelpers and by stand-ins JsonNullTree; members as their callers use them.
public class JsonTree {
}
