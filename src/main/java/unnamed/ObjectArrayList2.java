/*
 * A growable list over an Object array, where size counts the used slots and the array may be
 * longer. Every mutator calls checkMutable first and then bumps modCount. Growth goes through
 * ArrayGrowth.growCapacity, and slice copies the contents into a new array of a chosen capacity.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

public final class ObjectArrayList2 extends MutableList implements RandomAccess
{
    public static final Object[] EMPTY_ARRAY;
    /**
     * Shared empty list, built as not mutable over EMPTY_ARRAY.
     */
    public static final ObjectArrayList2 EMPTY_LIST;
    public Object[] array;
    public int size;
    
    @Override
    public final void add(final int i, final Object element) {
        this.checkMutable();
        // i may equal size, which appends.
        if (i >= 0 && i <= this.size) {
            final int next = i + 1;
            final Object[] current = this.array;
            final int length = current.length;
            // With spare room the tail shifts right in place; with size 3 and i = 1, slots 1..2
            // move to 2..3.
            if (this.size < length) {
                System.arraycopy(current, i, current, next, this.size - i);
            }
            else {
                // When the array is full, the new array is filled around the gap at i, so the tail
                // is copied only once.
                final Object[] copy = new Object[ArrayGrowth.growCapacity(length, 3, 2, 1, 10)];
                System.arraycopy(this.array, 0, copy, 0, i);
                System.arraycopy(this.array, i, copy, next, this.size - i);
                this.array = copy;
            }
            this.array[i] = element;
            ++this.size;
            ++this.modCount;
            return;
        }
        IndexErrors.fail(IndexMessages.format(this.size, i, (byte) 13, "Index:", ", Size:"));
    }
    
    public final void checkIndex(final int i) {
        // Valid indices are 0 to size − 1; slots beyond size can't be reached through get, set or
        // remove.
        if (i >= 0 && i < this.size) {
            return;
        }
        IndexErrors.fail(IndexMessages.format(this.size, i, (byte) 13, "Index:", ", Size:"));
    }
    
    @Override
    public final boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof List) {
            // Lists without RandomAccess use the inherited comparison. Another ObjectArrayList2 is
            // compared through its array directly, and any other list through get(i).
            if (!(other instanceof RandomAccess)) {
                return super.equals(other);
            }
            final List that = (List)other;
            final int length = this.size;
            if (length != that.size()) {
                return false;
            }
            if (other instanceof ObjectArrayList2) {
                for (int i = 0; i < length; ++i) {
                    if (!this.array[i].equals(((ObjectArrayList2)other).array[i])) {
                        return false;
                    }
                }
            }
            else {
                for (int i = 0; i < length; ++i) {
                    if (!this.array[i].equals(that.get(i))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    @Override
    public final Object get(final int i) {
        this.checkIndex(i);
        return this.array[i];
    }
    
    @Override
    public final int hashCode() {
        int result = 1;
        for (int i = 0, length = this.size; i < length; ++i) {
            // Same 31-based formula as java.util.List.hashCode, so equal lists from other
            // implementations hash alike when no element is null.
            final int n = result * 31;
            final int n2 = this.array[i].hashCode();
            result = n + n2;
        }
        return result;
    }
    
    @Override
    public final Object remove(final int i) {
        this.checkMutable();
        this.checkIndex(i);
        final Object[] current = this.array;
        final Object e = current[i];
        final int n = this.size - 1;
        // Shifts the tail left by one; removing the last element needs no copy.
        if (i < n) {
            System.arraycopy(current, i + 1, current, i, n - i);
        }
        --this.size;
        ++this.modCount;
        return e;
    }
    
    @Override
    public final Object set(final int i, final Object element) {
        this.checkMutable();
        this.checkIndex(i);
        final Object[] current = this.array;
        final Object previous = current[i];
        current[i] = element;
        // A set counts as a modification too.
        ++this.modCount;
        return previous;
    }
    
    @Override
    public final int size() {
        return this.size;
    }
    
    @Override
    public final CopyableList slice(int capacity) {
        // capacity must be at least size. The copy is mutable and keeps size, and capacity 0
        // shares EMPTY_ARRAY. A smaller capacity is reported through ErrorLog and returns null.
        if (capacity >= this.size) {
            Object[] copy;
            if (capacity == 0) {
                copy = ObjectArrayList2.EMPTY_ARRAY;
            }
            else {
                copy = Arrays.copyOf(this.array, capacity);
            }
            return new ObjectArrayList2(copy, this.size, true);
        }
        ErrorLog.report();
        return null;
    }
    
    @Override
    public final boolean add(final Object e) {
        this.checkMutable();
        final int currentSize = this.size;
        Object[] current = this.array;
        final int length = current.length;
        // Grows only when every slot is used.
        if (currentSize == length) {
            final int newCapacity = ArrayGrowth.growCapacity(length, 3, 2, 1, 10);
            current = Arrays.copyOf(this.array, newCapacity);
            this.array = current;
        }
        current[this.size++] = e;
        ++this.modCount;
        return true;
    }
    
    static {
        EMPTY_ARRAY = new Object[0];
        EMPTY_LIST = new ObjectArrayList2(ObjectArrayList2.EMPTY_ARRAY, 0, false);
    }
    
    /**
     * The array is used as given, so size must not exceed its length.
     */
    public ObjectArrayList2(final Object[] array, final int size, final boolean isMutable) {
        super(isMutable);
        this.array = array;
        this.size = size;
    }
}
