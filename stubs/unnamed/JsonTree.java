package unnamed;

// Stand-in for renamed library internals (androidx-javascriptengine) that the first commit lacks; used by ScriptHelpers and by stand-ins JsonNullTree; members as their callers use them.
public class JsonTree {
}
