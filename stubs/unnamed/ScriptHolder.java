package unnamed;

// Stand-in for renamed library internals (androidx-javascriptengine) used by TaskRunnable2; members as their callers use them.
public class ScriptHolder {
    public void resolveConstant() {
    }
}
