/*
 * Implements a growable list over an Object array. A mutability flag is checked before every
 * change, and modCount is bumped on each add, remove and set. Insertion shifts the tail right or
 * grows the array by half plus one, and removal shifts it left. Out-of-range indexes are reported
 * through ErrorReport.raise with an "Index:..., Size:..." message. EMPTY is a shared immutable
 * instance with no storage.
 */
package unnamed;

import java.util.Arrays;
import java.util.RandomAccess;

public final class ObjectArrayList extends ListBase implements RandomAccess {
    public static final ObjectArrayList EMPTY = new ObjectArrayList(new Object[0], 0, false);
    public Object[] elements;
    public int size;

    /**
     * The array may be longer than i; only the first i slots are list contents, and the rest is
     * spare capacity.
     */
    public ObjectArrayList(Object[] objArr, int i, boolean z) {
        this.isMutable = z;
        this.elements = objArr;
        this.size = i;
    }

    @Override
    public final void add(int i, Object e) {
        checkMutable();
        // Valid insert positions run from 0 to size inclusive, where size appends.
        if (i >= 0) {
            int i2 = this.size;
            if (i <= i2) {
                Object[] objArr = this.elements;
                if (i2 < objArr.length) {
                    System.arraycopy(objArr, i, objArr, i + 1, i2 - i);
                } else {
                    // When the array is full, capacity grows to size*3/2+1 (4 becomes 7, 0 becomes
                    // 1). The prefix and suffix are copied separately to leave slot i open.
                    Object[] objArr2 = new Object[((i2 * 3) / 2) + 1];
                    System.arraycopy(objArr, 0, objArr2, 0, i);
                    System.arraycopy(this.elements, i, objArr2, i + 1, this.size - i);
                    this.elements = objArr2;
                }
                this.elements[i] = e;
                this.size++;
                this.modCount++;
                return;
            }
        }
        StringBuilder message = StringUtil.indexMessage(i, "Index:", ", Size:");
        ErrorReport.raise(this.size, message);
    }

    public final void checkIndex(int i) {
        if (i < 0 || i >= this.size) {
            StringBuilder message = StringUtil.indexMessage(i, "Index:", ", Size:");
            ErrorReport.raise(this.size, message);
        }
    }

    public final ObjectArrayList copyOf(int newSize) {
        // The new capacity must hold every current element: copying a 5-element list with newSize
        // 8 gives a mutable list of size 5 and capacity 8. A smaller newSize reports a failure and
        // returns null.
        if (newSize >= this.size) {
            Object[] copyOf = Arrays.copyOf(this.elements, newSize);
            return new ObjectArrayList(copyOf, this.size, true);
        }
        ErrorLog.reportFailure();
        return null;
    }

    @Override
    public final Object get(int i) {
        checkIndex(i);
        return this.elements[i];
    }

    @Override
    public final Object remove(int i) {
        checkMutable();
        checkIndex(i);
        Object[] objArr = this.elements;
        Object e = objArr[i];
        int i2 = this.size;
        // No shift is needed when the last element is removed.
        if (i < i2 - 1) {
            System.arraycopy(objArr, i + 1, objArr, i, (i2 - i) - 1);
        }
        this.size--;
        this.modCount++;
        return e;
    }

    @Override
    public final Object set(int i, Object e) {
        checkMutable();
        checkIndex(i);
        Object[] objArr = this.elements;
        Object e2 = objArr[i];
        objArr[i] = e;
        this.modCount++;
        return e2;
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public final boolean add(Object e) {
        checkMutable();
        int i = this.size;
        Object[] objArr = this.elements;
        // Same growth rule as indexed add, so a full array of length 10 grows to 16.
        if (i == objArr.length) {
            this.elements = Arrays.copyOf(objArr, ((i * 3) / 2) + 1);
        }
        this.elements[this.size] = e;
        this.size++;
        this.modCount++;
        return true;
    }
}
