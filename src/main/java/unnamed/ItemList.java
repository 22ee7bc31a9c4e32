/*
 * A raw List that also exposes one value through getValue.
 */
package unnamed;

import java.util.List;

public interface ItemList extends List {
    Object getValue();
}
