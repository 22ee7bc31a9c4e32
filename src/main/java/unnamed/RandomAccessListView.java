/*
 * A random-access list that can produce a view starting at a given index.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public interface RandomAccessListView extends List, RandomAccess {
    RandomAccessListView subListFrom(final int from) ;
}
