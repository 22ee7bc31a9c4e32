package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers and by stand-ins ArrayValue, BooleanValue, JsCallNode, JsValue and 2 more; members as their callers use them.
public interface ScriptValue {
    Object ABSENT = null;
    Object EMPTY = null;

    default Object booleanValue() { return null; }

    default Double numberValue() { return null; }

    default Object stringValue() { return null; }
}
