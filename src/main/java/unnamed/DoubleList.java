/*
 * Random-access list of doubles backed by a public array; subclasses implement add and removeAt.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class DoubleList extends PrimitiveListBase implements RandomAccess {
    public double[] values;
    public abstract void removeAt(int index);

    public abstract void add(double value);
}
