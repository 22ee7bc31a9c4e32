/*
 * Updates preferences through the given editor around a current name. If name is already current
 * and its stored key differs from expected, its entry is removed and name is added to the set
 * under setKey. Otherwise name joins that set, the count goes up and name becomes current. Before
 * that, when the count reaches the limit, the lowest-sorting name across all stored sets is
 * dropped.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PendingSetUpdater implements Invoker {
   public final NameRegistry registry;
   public final String name;
   public final String expected;
   public final StringWrapper setKey;

   public PendingSetUpdater(NameRegistry registry, String name, String expected, StringWrapper setKey) {
      this.registry = registry;
      this.name = name;
      this.expected = expected;
      this.setKey = setKey;
   }

   @Override
   public final Object invoke(Object value) {
      NameRegistry registry = this.registry;
      String name = this.name;
      String expected = this.expected;
      StringWrapper setKey = this.setKey;
      PreferenceEditor prefs = (PreferenceEditor)value;
      Long zero = 0L;
      if (((String)ResourceUtils.getOrDefault(prefs, NameRegistry.CURRENT_KEY, "")).equals(name)) {
         StringWrapper key = registry.findKey(prefs, name);
         // If there is no stored key, or its value equals expected, the preferences stay
         // unchanged.
         if (key == null || key.value.equals(expected)) {
            return null;
         }
         synchronized (registry) {
            registry.removeEntry(prefs, name);
            // The set is copied into a new HashSet before adding, so the collection that was read
            // is not changed in place.
            HashSet names = new HashSet((Collection)ResourceUtils.getOrDefault(prefs, setKey, new HashSet()));
            names.add(name);
            prefs.setValue(setKey, names);
         }
         return null;
      }
      StringWrapper countKey = NameRegistry.COUNT_KEY;
      long count = (Long)ResourceUtils.getOrDefault(prefs, countKey, zero);
      // Eviction runs only when the stored count is exactly 29, and it rereads the count under the
      // registry lock.
      if (count + 1L == 30L) {
         // at the limit, drop the lowest-sorting name found in any stored set
         synchronized (registry) {
            long currentCount = (Long)ResourceUtils.getOrDefault(prefs, countKey, zero);
            String lowestKey = "";
            Set lowestSet = new HashSet();
            String lowest = null;
            for (Map.Entry entry : (Set<Map.Entry>)prefs.asMap().entrySet()) {
               if (entry.getValue() instanceof Set) {
                  Set entries = (Set)entry.getValue();
                  for (String candidate : (Set<String>)entries) {
                     // Only strictly smaller candidates replace the current one. Of "b" and "a",
                     // in either order, "a" wins, and a later equal string does not replace the
                     // first.
                     if (lowest != null && lowest.compareTo(candidate) <= 0) {
                        continue;
                     }
                     lowestKey = ((StringWrapper)entry.getKey()).value;
                     lowest = candidate;
                     lowestSet = entries;
                  }
               }
            }
            HashSet remaining = new HashSet(lowestSet);
            remaining.remove(lowest);
            prefs.setValue(new StringWrapper(lowestKey), remaining);
            countKey = NameRegistry.COUNT_KEY;
            // The stored count drops by one here and rises by one below, so 29 becomes 28 and then
            // 29 again.
            count = currentCount - 1L;
            prefs.putValue(countKey, count);
         }
      }
      HashSet names = new HashSet((Collection)ResourceUtils.getOrDefault(prefs, setKey, new HashSet()));
      names.add(name);
      prefs.setValue(setKey, names);
      prefs.setValue(countKey, count + 1L);
      prefs.putValue(NameRegistry.CURRENT_KEY, name);
      return null;
   }
}
