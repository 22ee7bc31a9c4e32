package unnamed;

// Stand-in for renamed library internals (androidx-javascriptengine) used by PropertyObject, ScriptHelpers, ScriptScope; members as their callers use them.
public class JsCallNode implements ScriptValue, JsValue {
    public String name;

    public JsCallNode() {
    }

    public JsCallNode(String p0) {
    }

    public String asString() {
        return null;
    }
}
