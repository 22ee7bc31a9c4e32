/*
 * A script object identified by its name, with its properties kept in a HashMap. Looking up a
 * missing key returns JsValue.UNDEFINED, and setting null removes the key. Equality and hashCode
 * use only the name, so two objects with equal names are equal whatever their properties. As a
 * value it is always true, converts to NaN, gives its name as its string, and copy returns the
 * same object.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class PropertyObject implements JsValue, ScriptScope {
    public final String name;
    public final HashMap properties = new HashMap();

    public PropertyObject(String str) {
        this.name = str;
    }

    @Override
    public final Boolean toBoolean() {
        return Boolean.TRUE;
    }

    @Override
    public final Iterator keyIterator() {
        Iterator it = this.properties.keySet().iterator();
        return new KeyIterator(it);
    }

    @Override
    public final Double toNumber() {
        return Double.valueOf(Double.NaN);
    }

    @Override
    public final JsValue getProperty(String str) {
        HashMap hashMap = this.properties;
        if (hashMap.containsKey(str)) {
            return (JsValue) hashMap.get(str);
        }
        return JsValue.UNDEFINED;
    }

    @Override
    public final void setProperty(String str, JsValue jsValue) {
        HashMap hashMap = this.properties;
        // Null is never stored; it deletes the key, so a later getProperty returns UNDEFINED.
        if (jsValue == null) {
            hashMap.remove(str);
        } else {
            hashMap.put(str, jsValue);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PropertyObject)) {
            return false;
        }
        PropertyObject propertyObject = (PropertyObject) obj;
        String str = this.name;
        // A null name makes this object unequal even to another object with a null name, though
        // the identical-reference check above still matches.
        return str != null ? str.equals(propertyObject.name) : false;
    }

    @Override
    public final String stringValue() {
        return this.name;
    }

    @Override
    public final int hashCode() {
        String str = this.name;
        return str != null ? str.hashCode() : 0;
    }

    public abstract JsValue invoke(ScriptContext context, List list);

    @Override
    public final JsValue invokeMethod(String str, ScriptContext context, ArrayList arrayList) {
        // "toString" is answered directly with a JsCallNode of the name; any other method name
        // goes to ScriptScope.callFunction along with the context and arguments.
        if ("toString".equals(str)) {
            return new JsCallNode(this.name);
        }
        return ScriptScope.callFunction(this, new JsCallNode(str), context, arrayList);
    }

    @Override
    public final boolean hasProperty(String str) {
        return this.properties.containsKey(str);
    }

    @Override
    public JsValue copy() {
        return this;
    }
}
