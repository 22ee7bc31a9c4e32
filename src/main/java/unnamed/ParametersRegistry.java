/*
 * Process-wide map from names to Curve parameter objects. Inserting a new name stores it, and
 * re-inserting an equal object is accepted. Inserting a different object under a taken name throws
 * GeneralSecurityException.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParametersRegistry {
    public static final ParametersRegistry INSTANCE = new ParametersRegistry();
    public final HashMap parametersByName = new HashMap();

    /**
     * Entries go in one at a time in the given map's iteration order. A conflict throws after
     * earlier entries have already been stored.
     */
    public final synchronized void insertAll(Map params) throws GeneralSecurityException {
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            insert((String) entry.getKey(), (Curve) entry.getValue());
        }
    }

    public final void insert(String name, Curve params) throws GeneralSecurityException {
        synchronized (this) {
            if (this.parametersByName.containsKey(name)) {
                // An equal duplicate is a no-op that keeps the object stored first.
                if (!((Curve) this.parametersByName.get(name)).equals(params)) {
                    throw new GeneralSecurityException("Parameters object with name " + name + " already exists (" + this.parametersByName.get(name) + "), cannot insert " + params);
                }
            } else {
                this.parametersByName.put(name, params);
            }
        }
    }
}
