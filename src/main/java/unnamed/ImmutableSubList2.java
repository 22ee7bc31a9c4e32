/*
 * Presents a read-only window of size elements starting at offset within another FrozenList, and
 * shares that list's backing array. Indexes are checked against the window size and then shifted
 * by offset into the delegate.
 */
package unnamed;

public final class ImmutableSubList2 extends FrozenList {
    public final FrozenList delegate;
    public final transient int offset;
    public final transient int size;

    public ImmutableSubList2(FrozenList frozenList, int i, int i2) {
        this.delegate = frozenList;
        this.offset = i;
        this.size = i2;
    }

    @Override
    public final Object[] backingArray() {
        return this.delegate.backingArray();
    }

    @Override
    public final int startIndex() {
        return this.delegate.startIndex() + this.offset;
    }

    /**
     * With delegate start 2, offset 3 and size 4, the window covers backing slots 5 up to but not
     * including 9.
     */
    @Override
    public final int endIndex() {
        return this.delegate.startIndex() + this.offset + this.size;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final FrozenList subList(int i, int i2) {
        Bounds.checkPositionIndexes(i, i2, this.size);
        int i3 = this.offset;
        return this.delegate.subList(i + i3, i2 + i3);
    }

    @Override
    public final Object get(int i) {
        Bounds.checkElementIndex(i, this.size);
        return this.delegate.get(i + this.offset);
    }

    @Override
    public final int size() {
        return this.size;
    }
}
