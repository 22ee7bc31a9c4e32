/*
 * A function value that binds named parameters into a copy of its captured scope and then runs a
 * stored list of expressions there. The constructor turns each argument-name value into a string.
 * invoke evaluates each passed argument in the caller's scope and binds any missing one to
 * undefined. It then evaluates the stored expressions in order until one yields a JsReturn, whose
 * value becomes the result; otherwise it returns undefined. copy duplicates both lists but shares
 * the same source scope.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ArgsFunction extends PropertyObject {
    public final ArrayList argNames;
    public final ArrayList defaults;
    public final ByteSource source;

    public ArgsFunction(String name, ArrayList argNames, List defaults, ByteSource sourceFromParent) {
        super(name);
        this.argNames = new ArrayList();
        this.source = sourceFromParent;
        if (!argNames.isEmpty()) {
            final Iterator iterator = argNames.iterator();
            while (iterator.hasNext()) {
                this.argNames.add(((JsValue) iterator.next()).getStringValue());
            }
        }
        this.defaults = new ArrayList(defaults);
    }

    @Override
    public final JsValue invoke(ByteSource callerVar, List args) {
        // Parameters are defined on a copy of the captured scope, not on the captured scope
        // itself.
        final ByteSource scope = source.copy();
        final ItemSheet sheet = (ItemSheet) scope.sheet;
        for (int i = 0; i < argNames.size(); i++) {
            // Example: with names [a, b] and one argument, a gets the evaluated argument and b
            // gets UNDEFINED; extra arguments beyond the names are ignored.
            if (i < args.size()) {
                String k = (String) argNames.get(i);
                JsValue v = (JsValue) args.get(i);
                // The argument expression is evaluated with the caller's sheet and scope, so it
                // sees the caller's variables, not the function's.
                scope.define(k, ((ItemSheet) callerVar.sheet).evaluate(callerVar, v));
            } else {
                String k = (String) argNames.get(i);
                JsValue v = JsValue.UNDEFINED;
                scope.define(k, v);
            }
        }

        for (final Iterator iter2 = defaults.iterator(); iter2.hasNext();) {
            JsValue e = (JsValue) iter2.next();
            JsValue result = sheet.evaluate(scope, e);
            // A placeholder result gets exactly one more evaluation of the same expression before
            // it is checked for a return.
            if (result instanceof JsPlaceholder) result = sheet.evaluate(scope, e);
            // The first JsReturn stops the loop, so later expressions are not evaluated.
            if (result instanceof JsReturn) return ((JsReturn) result).value;
        }
        return JsValue.UNDEFINED;
    }

    @Override
    public final JsValue copy() {
        return new ArgsFunction(this);
    }

    public ArgsFunction(ArgsFunction r) {
        super(r.name);
        ByteSource t = r.source;
        ArrayList arrayList = new ArrayList(r.argNames.size());
        this.argNames = arrayList;
        arrayList.addAll(r.argNames);
        ArrayList l = new ArrayList(r.defaults.size());
        this.defaults = l;
        l.addAll(r.defaults);
        this.source = t;
    }
}
