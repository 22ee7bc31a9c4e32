/*
 * Immutable list view over every second slot of a shared array, starting at offset and holding
 * length elements; it reports itself as a partial view.
 */
package unnamed;

import java.util.Objects;

public final class SingletonLikeImmutableList extends ImmutableListBase {

    public final transient Object[] array;
    public final transient int length;
    public final transient int offset;

    public SingletonLikeImmutableList(int offset, int length, Object[] array) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final Object get(int i) {
        // i is checked against length first; for example, with offset 1, i = 2 reads array[5].
        IndexChecks.checkElementIndex(i, this.length);
        // Elements sit at every second slot, starting at offset.
        Object obj = this.array[i + i + this.offset];
        // A null slot throws NullPointerException instead of being returned.
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    public final int size() {
        return this.length;
    }
}
