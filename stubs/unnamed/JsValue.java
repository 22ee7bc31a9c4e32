package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

// Stand-in for renamed library internals (unidentified library) used by NullValue, PropertyObject, ScriptScope and by stand-ins JsCallNode, JsEvaluator, NumberValue and by 1 library file that nothing calls; members as their callers use them.
public interface JsValue extends ScriptValue {
    JsValue FALSE = null;
    JsValue NULL_PROTOTYPE = null;
    JsValue TRUE = null;
    JsValue UNDEFINED = null;

    default String asString() { return null; }

    default JsValue callFunction(String p0, ByteSource p1, ArrayList p2) { return null; }

    default JsValue callFunction(String p0, ScriptContext p1, ArrayList p2) { return null; }

    default JsValue copy() { return null; }

    default JsValue getProperty(String p0) { return null; }

    default JsValue getPrototype() { return null; }

    default boolean hasProperty(String p0) { return false; }

    default JsValue invokeMethod(String p0, ByteSource p1, ArrayList p2) { return null; }

    default JsValue invokeMethod(String p0, ScriptContext p1, ArrayList p2) { return null; }

    default Iterator iterator() { return null; }

    default Iterator keyIterator() { return null; }

    default void setProperty(String p0, JsValue p1) {}

    default Boolean toBoolean() { return null; }

    default String toJsString() { return null; }

    default Double toNumber() { return null; }
}
