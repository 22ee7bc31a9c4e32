/*
 * Pairs a selector with a source, and every iterator() call returns a new CellIterator built over
 * this object.
 */
package unnamed;

import java.util.Iterator;

public final class CellIterable implements ElementSequence {
    public final CellSelector selector;
    public final CellSource source;

    public CellIterable(CellSelector selector, CellSource source) {
        this.selector = selector;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return new CellIterator(this);
    }
}
