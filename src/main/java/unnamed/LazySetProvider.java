/*
 * On the first get, builds a concurrent set holding the value of every provider in
 * pendingProviders, then drops pendingProviders and returns a read-only view of the set.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LazySetProvider implements Provider4 {
    public volatile Set pendingProviders;
    public volatile Set providedSet;

    @Override
    public final Object get() {
        // Double-checked locking on volatile fields means only the first caller builds the set.
        // pendingProviders must be filled before that first get, because it is iterated without a
        // null check.
        if (this.providedSet == null) {
            synchronized (this) {
                if (this.providedSet == null) {
                    this.providedSet = Collections.newSetFromMap(new ConcurrentHashMap());
                    for (Provider4 provider : (Set<Provider4>) this.pendingProviders) {
                        this.providedSet.add(provider.get());
                    }
                    this.pendingProviders = null;
                }
            }
        }
        return Collections.unmodifiableSet(this.providedSet);
    }
}
