/*
 * Live values view of a HashBackedMap: clearing and size go straight to the map, so changes made
 * through either one show in the other.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;

/**
 * Collection view of the values.
 */
public final class MapValuesView extends AbstractCollection {
    public final HashBackedMap source;

    public MapValuesView(HashBackedMap source) {
        super();
        this.source = source;
    }

    @Override
    public final void clear() {
        source.clear();
    }

    /**
     * Uses the map's delegate values when a delegate exists; otherwise it iterates the source
     * through MapIterator with the argument 2.
     */
    @Override
    public final Iterator iterator() {
        HashBackedMap source = this.source;
            Map map = source.delegateMap();
            if (map != null) {
                return map.values().iterator();
            }
            return new MapIterator(source, 2);

    }

    @Override
    public final int size() {
        return source.size();
    }
}
