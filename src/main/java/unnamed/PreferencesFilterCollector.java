/*
 * Merges entries read from a kr1 source into an f71 of current preferences without overwriting
 * anything already present. invoke builds a new instance holding both inputs and runs
 * invokeSuspend, which filters source entries by the optional allow-set, passes Set values through
 * pm.a0, drops keys that already exist, and adds the rest, if of a supported type, to a copy of
 * the current map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PreferencesFilterCollector extends pv1 implements de0 {

   public kr1 preferences;
   public f71 defaults;

   @Override
   public final Object invoke(Object preference, Object defaultValues, Object continuation) {
      // Each call works on a new instance, so invoke leaves this object's fields unchanged.
      final PreferencesFilterCollector k = new PreferencesFilterCollector(3, (pr)continuation);
      k.preferences = (kr1)preference;
      k.defaults = (f71)defaultValues;
      return k.invokeSuspend(g32.a);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      qm.x(result);
      kr1 source = preferences;
      f71 current = defaults;
      Iterable keys = (Iterable)current.a().keySet();
      ArrayList destination = new ArrayList<>(rm.F(keys, 10));

      // Gathers the name field a of every kd1 key already in the current preferences; these names
      // decide what counts as missing below.
      for (kd1 preferenceKey : (Iterable<kd1>)keys) {
         destination.add(preferenceKey.a);
      }

      Map<String, ?> all = source.a.getAll();
      all.getClass();
      LinkedHashMap allowed = new LinkedHashMap<>();
      Iterator iterator = all.entrySet().iterator();

      while(iterator.hasNext()) {
         final Map.Entry entry = (Map.Entry)iterator.next();
         final String key = (String)entry.getKey();
         final Set allowList = source.b;
         // A null allow-set lets every source key through; otherwise only listed keys pass.
         final boolean condition = allowList == null || allowList.contains(key);
         if (condition) {
            allowed.put(entry.getKey(), entry.getValue());
         }
      }

      LinkedHashMap copied = new LinkedHashMap<>(t41.v(allowed.size()));

      for (Map.Entry entry : (Set<Map.Entry>)allowed.entrySet()) {
         final Object key = entry.getKey();
         final Object v = entry.getValue();
         Object unboxed;
         // Set values go through pm.a0 first; all other values are kept as they are.
         if (v instanceof Set) {
            unboxed = pm.a0((Iterable)v);
         } else {
            unboxed = v;
         }

         copied.put(key, unboxed);
      }

      // entries whose keys are not yet in the current preferences
      LinkedHashMap missing = new LinkedHashMap<>();

      for (Map.Entry entry : (Set<Map.Entry>)copied.entrySet()) {
         final String key = (String)entry.getKey();
         // Keys already present are skipped, so existing values win: with current {theme} and
         // source {theme: dark, count: 3}, only count is added.
         if (!destination.contains(key)) {
            missing.put(entry.getKey(), entry.getValue());
         }
      }

      Map currentValues = current.a();
      // Edits go to a copied map, so the input f71 is not modified.
      final f71 mutablePreferences = new f71(new LinkedHashMap<>(currentValues), false);

      for (Map.Entry entry : (Set<Map.Entry>)missing.entrySet()) {
         final String key = (String)entry.getKey();
         final Object value = entry.getValue();
         // Only Boolean, Float, Integer, Long, String and Set values are added; a value of any
         // other type is dropped without notice.
         if (value instanceof Boolean) {
            key.getClass();
            mutablePreferences.d(new kd1(key), value);
         } else if (value instanceof Float) {
            key.getClass();
            mutablePreferences.d(new kd1(key), value);
         } else if (value instanceof Integer) {
            key.getClass();
            mutablePreferences.d(new kd1(key), value);
         } else if (value instanceof Long) {
            key.getClass();
            mutablePreferences.d(new kd1(key), value);
         } else if (value instanceof String) {
            key.getClass();
            mutablePreferences.d(new kd1(key), value);
         } else if (value instanceof Set) {
            key.getClass();
            mutablePreferences.d(new kd1(key), (Set)value);
         }
      }

      Map merged = mutablePreferences.a();
      // The result wraps yet another copy of the merged map and is created with the flag true
      // instead of false.
      return new f71(new LinkedHashMap<>(merged), true);
   }

   public PreferencesFilterCollector(int arity, pr continuation) {
      super(arity, continuation);
   }
}
