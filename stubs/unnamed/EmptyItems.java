// Stand-in for the shaded Guava empty ImmutableList that Play Billing answers a failed purchases query with.
package unnamed;

import java.util.AbstractList;

public final class EmptyItems extends AbstractList {
    public static final EmptyItems EMPTY = new EmptyItems();

    private EmptyItems() { }

    @Override
    public Object get(int index) { throw new IndexOutOfBoundsException("Index: " + index); }

    @Override
    public int size() { return 0; }
}
