package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ScriptHelpers; members as their callers use them.
public class NumberValue implements JsValue {
    public NumberValue() {
    }

    public NumberValue(Double p0) {
    }
}
