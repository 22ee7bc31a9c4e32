/*
 * Abstract list base tagged with the RandomAccess marker, which declares fast indexed access.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class RandomAccessList extends AbstractListBase implements RandomAccess {
}
