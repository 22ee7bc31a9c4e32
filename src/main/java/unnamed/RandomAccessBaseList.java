/*
 * Abstract list base marked with RandomAccess; it adds no members.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class RandomAccessBaseList extends ListBase implements RandomAccess, RandomAccessMarker
{
}
