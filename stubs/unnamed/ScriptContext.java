package unnamed;

// Stand-in for renamed library internals (unidentified library) used by NullValue, PropertyObject, ScriptScope and by stand-ins JsEvaluator, JsValue; members as their callers use them.
public class ScriptContext {
    public Object evaluator;
}
