/*
 * Abstract ListBase subclass marked as supporting fast indexed access.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class BaseRandomList extends ListBase implements RandomAccess {

}
