/*
 * Entry-set view of an immutable map, holding its entries array and a separate count. Membership
 * asks the map itself, while copying and iteration go through the base class's cachedList.
 */
package unnamed;

import java.util.Map;

public final class ImmutableMapEntrySet extends ImmutableSetBase {
    public final transient Object[] entries;
    public final transient ImmutableMapBase map;
    public final transient int count;

    public ImmutableMapEntrySet(ImmutableMapBase map, Object[] entries, int count) {
        this.map = map;
        this.entries = entries;
        this.count = count;
    }

    @Override
    public final int copyIntoArray(Object[] dst) {
        return cachedList().copyIntoArray(dst);
    }

    @Override
    public final boolean contains(Object object) {
        if (object instanceof Map.Entry) {
            Map.Entry<?,?> entry = (Map.Entry) object;
            Object key = entry.getKey();
            Object value = entry.getValue();
            // An entry with a null value never matches. Otherwise its value must equal the map's
            // value for that key.
            if (value != null && value.equals(this.map.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final ReadOnlyIterator entryIterator() {
        return cachedList().listIterator(0);
    }

    @Override
    public final ImmutableListBase asList() {
        return new EntrySetAsList(this);
    }

    @Override
    public final int size() {
        // The size comes only from count; entries.length is not consulted.
        return this.count;
    }
}
