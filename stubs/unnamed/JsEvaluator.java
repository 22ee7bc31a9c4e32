package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ScriptScope; members as their callers use them.
public class JsEvaluator {
    public JsValue evaluate(ScriptContext p0, JsValue p1) {
        return null;
    }
}
