/*
 * A read-only view of length elements of a parent list, starting at offset start and sharing the
 * parent's backing array. Its computed bounds add start to the parent's own start.
 */
package unnamed;

public final class ImmutableSubList4 extends BaseImmutableList {
    public final BaseImmutableList parent;
    public final transient int start;
    public final transient int length;

    @Override
    public final Object[] internalArray() {
        return this.parent.internalArray();
    }

    @Override
    public final int computeStart() {
        return this.parent.computeStart() + this.start;
    }

    @Override
    public final int computeEnd() {
        return this.parent.computeStart() + this.start + this.length;
    }

    public ImmutableSubList4(BaseImmutableList newParent, int from, int newSize) {
        super(1);
        this.parent = newParent;
        this.start = from;
        this.length = newSize;
    }

    @Override
    public final Object get(int i) {
        DrawableCompat2.checkIndex(i, this.length);
        return this.parent.get(this.start + i);
    }

    @Override
    public final BaseImmutableList subList(int i, int i2) {
        DrawableCompat2.checkRange(i, i2, this.length);
        BaseImmutableList baseImmutableList = this.parent;
        int i3 = this.start;
        // Offsets both bounds and asks the parent instead of wrapping this view. For example,
        // start 2 with subList(1, 3) becomes parent.subList(3, 5).
        return baseImmutableList.subList(i + i3, i2 + i3);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
