/*
 * Holds a Cronet provider with a creation priority and settings. Equality and hashing look only at
 * the provider, so entries that differ only in priority or settings are equal.
 */
package unnamed;

import org.chromium.net.CronetProvider;

public final class CronetProviderEntry {
    public CronetProvider provider;
    public int mCreationPriority;
    public ProviderSettings mConfig;

    @Override
    public final boolean equals(Object object) {
        if (object instanceof CronetProviderEntry) {
            return this.provider.equals(((CronetProviderEntry)object).provider);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.provider.hashCode();
    }
}
