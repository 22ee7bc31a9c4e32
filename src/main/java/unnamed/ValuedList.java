/*
 * A list that also exposes one associated value object.
 */
package unnamed;

import java.util.List;

public interface ValuedList extends List {
    Object getValue();
}
