package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ScriptScope; members as their callers use them.
public class JsEvaluator {
    public JsValue evaluate(ScriptContext p0, JsValue p1) {
        return null;
    }
}
