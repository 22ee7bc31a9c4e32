package unnamed;

// Stand-in for renamed library internals (androidx-javascriptengine) used by MultiTypeHolder; members as their callers use them.
public class ScriptCall {
    public Object call() {
        return null;
    }
}
