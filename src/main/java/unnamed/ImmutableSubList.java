/*
 * A window over a parent immutable list, sharing the parent's backing array. Indexes are shifted
 * by offset, and size is fixed at length. A sublist of this view is taken from the parent
 * directly, so views never nest.
 */
package unnamed;

public final class ImmutableSubList extends ImmutableListBase {
    public final transient int length;
    public final ImmutableListBase parent;
    public final transient int offset;

    public ImmutableSubList(ImmutableListBase parent, int offset, int length) {
        this.parent = parent;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object get(int index) {
        // The index is checked against this view's length, not the parent's size. With offset 3
        // and length 4, get(2) reads parent index 5 and get(4) fails.
        AppHelpers.checkElementIndex(index, this.length);
        return this.parent.get(index + this.offset);
    }

    @Override
    public final int getEndIndex() {
        // Positions are in the backing array. With parent start 10, offset 3 and length 4, start
        // is 13 and end is 17.
        return this.parent.getStartIndex() + this.offset + this.length;
    }

    @Override
    public final int getStartIndex() {
        return this.parent.getStartIndex() + this.offset;
    }

    @Override
    public final Object[] internalArray() {
        return this.parent.internalArray();
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final ImmutableListBase subList(int fromIndex, int toIndex) {
        // Bounds are checked against length, then shifted. With offset 3, subList(1, 3) becomes
        // parent.subList(4, 6).
        AppHelpers.checkPositionIndexes(fromIndex, toIndex, this.length);
        int i = this.offset;
        return this.parent.subList(fromIndex + i, i + toIndex);
    }
}
