// Stand-in for the immutable list (shaded Guava ImmutableList) that Play Billing's parameters hold.
package unnamed;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ImmutableItems extends AbstractList implements DelegateTarget {
    public static final ImmutableItemsHelper helper = new ImmutableItemsHelper();

    private final List items;

    public ImmutableItems(Collection items) {
        this.items = new ArrayList(items);
    }

    /**
     * Null elements are accepted here, unlike Guava's ImmutableList.copyOf, which throws
     * NullPointerException.
     */
    public static List copyOf(Collection items) {
        return Collections.unmodifiableList(new ArrayList(items));
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
