package unnamed;

import java.util.List;

/**
 * One named flag with a default value and an optional provider. The static LOCK guards cachedValue
 * across all instances.
 */
public final class FlagCache {

    public static final Object LOCK = new Object();

    public final String name;
    public final Object defaultValue;
    public final FlagSource provider;
    public final Object lock = new Object();
    public volatile Object cachedValue = null;

    public FlagCache(final String name, Object defaultValue, final FlagSource flagProvider) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.provider = flagProvider;
    }

    /**
     * @return the given value if it is not null, otherwise the value read from the provider,
     * or the default value if it cannot be read
     */
    public Object resolve(Object value) {
        synchronized (lock) {
        }
        // A non-null argument wins, and only null falls back to the provider.
        if (value != null) {
            return value;
        }
        return getFlagValueSlow();
    }

    /**
     * Returns the default while there is no app context. On the main thread it returns the cached
     * value without reading any provider. Elsewhere it refreshes every registered cache and then
     * reads this flag's provider directly.
     */
    private Object getFlagValueSlow() {
        if (AppState.appContext == null) {
            return defaultValue;
        }

        synchronized (LOCK) {
            if (ThreadUtils.isMainThread()) {
                // on the main thread only the cached value is used
                return cachedValue != null ? cachedValue : defaultValue;
            }
        }

        // A SecurityException stops refreshing the remaining caches, but the direct read below
        // still runs.
        try {
            for (final FlagCache cache : (List<FlagCache>) FlagRegistry.caches) {
                if (ThreadUtils.isMainThread()) {
                    throw new IllegalStateException("Refreshing flag cache must be done on a worker thread.");
                }

                Object value = null;
                // Fetch flag value from the provider.
                try {
                    // A cache with no provider, or whose read throws IllegalStateException, is
                    // cached as null.
                    if (cache.provider != null) {
                        value = cache.provider.read();
                    }
                } catch (IllegalStateException e) {
                    // fall through and cache null
                }

                synchronized (LOCK) {
                    cache.cachedValue = value;
                }
            }
        } catch (SecurityException ignore) {
        }

        if (provider != null) {
            try {
                return provider.read();
            } catch (SecurityException | IllegalStateException e) {
                // fall through and return the default value
            }
        }

        return defaultValue;
    }
}
