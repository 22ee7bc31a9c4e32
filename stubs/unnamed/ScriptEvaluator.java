package unnamed;

// Stand-in for renamed library internals (androidx-javascriptengine) used by MultiTypeHolder; members as their callers use them.
public interface ScriptEvaluator {
    Result evaluate(String p0);
}
