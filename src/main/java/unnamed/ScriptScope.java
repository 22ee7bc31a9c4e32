/*
 * Declares variable access for a script scope and a static helper that resolves a named call in a
 * scope. A variable holding a PropertyObject is invoked with the arguments. Otherwise the built-in
 * hasOwnProperty reports whether its evaluated argument names a variable, and any other name
 * fails.
 */
package unnamed;

import java.util.ArrayList;

public interface ScriptScope {
   static JsValue callFunction(ScriptScope scope, JsCallNode call, ScriptContext context, ArrayList args) {
      String name = call.name;
      // Variables are checked first, so a variable named hasOwnProperty shadows the built-in.
      if (scope.hasVariable(name)) {
         JsValue value = scope.getVariable(name);
         if (value instanceof PropertyObject) {
            return ((PropertyObject) value).invoke(context, args);
         }
         // If Check.fail returns, the caller receives null.
         Check.fail(StringUtil.concat(name, " is not a function"));
         return null;
      }
      if ("hasOwnProperty".equals(name)) {
         ScriptHelpers.checkExactArgs("hasOwnProperty", 1, args);
         JsValue argument = (JsValue) args.get(0);
         // The argument is evaluated and converted to a string before lookup. For example,
         // hasOwnProperty("x") returns TRUE when the scope holds x.
         if (scope.hasVariable(((JsEvaluator) context.evaluator).evaluate(context, argument).asString())) {
            return JsValue.TRUE;
         }
         return JsValue.FALSE;
      }
      Check.fail(StringUtil.concat("Object has no function ", name));
      return null;
   }

   JsValue getVariable(String name);

   void setVariable(String name, JsValue value);

   boolean hasVariable(String name);
}
