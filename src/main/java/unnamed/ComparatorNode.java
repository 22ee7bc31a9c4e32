package unnamed;

import java.util.Comparator;

/**
 * Base of the list comparators: direction 1 keeps the natural order and -1 reverses it; ties end
 * at compareFields, which this base leaves equal.
 */
public class ComparatorNode implements Comparator {
    public final int kind;
    public int direction = 1;

    public ComparatorNode(int kind) {
        this.kind = kind;
    }

    public int compareFields(MapEntry entry, MapEntry other) {
        return 0;
    }

    @Override
    public int compare(Object a, Object b) {
        return 0;
    }
}
