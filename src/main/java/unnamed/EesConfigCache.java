/*
 * Fills a cache of app configs on a miss. It queries the store's database for the app id, parses
 * the raw bytes and stores the parsed config in the store's config cache. It then returns the
 * entry read back from that cache. The superclass is built with 20.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class EesConfigCache extends FontCache {
    public final EesConfigStore store;

    public EesConfigCache(EesConfigStore store) {
        super(20);
        this.store = store;
    }

    // Populate the cache on miss
    @Override
    public Object create(Object appId) {
        ScriptHelpers.checkNotEmpty((String) appId);

        var outer = this.store;
        // The store must pass checkReady before its database is read.
        outer.checkReady();

        ScriptHelpers.checkNotEmpty((String) appId);

        var database = outer.runtime.database;
        ComponentChecks.ensureInitialized(database);

        var columns = database.queryConfig((String) appId);

        // Without a stored row the result is null, and nothing is parsed, logged or stored.
        if (columns == null) return null;

        var logger = ((AppServices) outer.services).logger;
        AppServices.requireInitialized(logger);
        logger.debugLog.log((String) appId, "Populate EES config from database on cache miss. appId");

        // The primary column of the row carries the raw config bytes.
        var rawText = (byte[]) columns.primary;
        var el = outer.parseConfig((String) appId, rawText);
        outer.putConfig((String) appId, el);

        // Take a snapshot of the config cache under its lock and read the stored entry from it
        var cache = outer.configCache;
        var snapshot = new LinkedHashMap<Object, Object>();
        synchronized ((CacheLock) cache.lock) {
            Set<Map.Entry> entries = ((LinkedHashMap) ((LinkedMapHolder) cache.storage).map).entrySet();
            for (Map.Entry entry : entries) {
                snapshot.put(entry.getKey(), entry.getValue());
            }
        }
        // The lookup is by appId in the snapshot, so the caller gets whatever putConfig stored
        // under that key.
        return (EesConfig) snapshot.get(appId);
    }
}
