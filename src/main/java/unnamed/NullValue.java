/*
 * Script representation of null. Every instance equals every other and hashes to 1 to stay
 * consistent with that. It converts to the string null, false and 0.0, and rejects any function
 * call with an IllegalStateException naming the function.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class NullValue implements JsValue {
    @Override
    public final JsValue getPrototype() {
        return JsValue.NULL_PROTOTYPE;
    }

    @Override
    public final JsValue callFunction(String name, ScriptContext byteSource, ArrayList args) {
        throw new IllegalStateException("null has no function ".concat(name));
    }

    @Override
    public final boolean equals(Object obj) {
        return obj == this || (obj instanceof NullValue);
    }

    @Override
    public final String toJsString() {
        return "null";
    }

    @Override
    public final Boolean toBoolean() {
        return Boolean.FALSE;
    }

    @Override
    public final Double toNumber() {
        return Double.valueOf(0.0d);
    }

    @Override
    public final int hashCode() {
        return 1;
    }

    @Override
    public final Iterator iterator() {
        return null;
    }
}
