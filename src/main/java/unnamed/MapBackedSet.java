/*
 * Final subclass of FlagsBase that only passes the given map to its constructor.
 */
package unnamed;

import java.util.Map;

public final class MapBackedSet extends FlagsBase {

    public MapBackedSet(Map map) {
        super(map);
    }
}
