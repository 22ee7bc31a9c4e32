/*
 * Random-access list base whose subclasses accept a flag and a limit.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class ConstantRandomList extends AbstractList implements RandomAccess {
    public abstract void setFlag(boolean z);

    public abstract void setLimit(int i);
}
