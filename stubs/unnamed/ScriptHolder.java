package unnamed;

// Stand-in for renamed library internals (androidx-javascriptengine) that the first commit lacks; used by TaskRunnable2; members as their callers use them.
public class ScriptHolder {
    public void resolveConstant() {
    }
}
