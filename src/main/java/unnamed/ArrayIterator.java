/*
 * Iterates an ObjectArray in one of three modes fixed at construction: mode 0 yields an EntryRef
 * view of each slot, mode 1 yields the keys, and any other mode yields the values. The cursor
 * state lives in fields inherited from TableCursor: position is the next slot to read, marker is
 * the slot last returned (-1 before the first), and count holds the array's modCount captured at
 * construction.
 */
package unnamed;

import java.util.Iterator;

public final class ArrayIterator extends TableCursor implements Iterator, MutableIteratorMarker {
    public final int mode;

    /**
     * advance runs once here, before any call to next, just as it runs again after each element is
     * returned.
     */
    public ArrayIterator(ObjectArray array, int i) {
        super(0);
        this.mode = i;
        this.target = array;
        this.marker = -1;
        this.count = array.modCount;
        advance();
    }

    @Override
    public final Object next() {
        int i = this.mode;
        Object result = null;
        switch (i) {
            case 0: {
                checkModification();
                int i2 = this.position;
                ObjectArray array = (ObjectArray) this.target;
                // A position at or past the array length means iteration is over, so
                // ThrowHelper.noSuchElement is called instead of returning an element.
                if (i2 < array.length) {
                    this.position = i2 + 1;
                    this.marker = i2;
                    result = new EntryRef(array, i2);
                    advance();
                } else {
                    ThrowHelper.noSuchElement();
                }
                return result;
            }
            case 1: {
                checkModification();
                int i3 = this.position;
                ObjectArray array = (ObjectArray) this.target;
                if (i3 < array.length) {
                    this.position = i3 + 1;
                    this.marker = i3;
                    result = array.keys[i3];
                    advance();
                } else {
                    ThrowHelper.noSuchElement();
                }
                return result;
            }
            default: {
                checkModification();
                int i4 = this.position;
                ObjectArray array = (ObjectArray) this.target;
                if (i4 < array.length) {
                    this.position = i4 + 1;
                    this.marker = i4;
                    // marker was set to i4 just above, so this reads the same slot as values[i4].
                    result = array.values[this.marker];
                    advance();
                } else {
                    ThrowHelper.noSuchElement();
                }
                return result;
            }
        }
    }
}
