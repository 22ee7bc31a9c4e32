/*
 * Sorted map that keeps up to 16 entries in a sorted array searched by binary search and spills
 * further keys into a TreeMap overflow. The array always holds the smallest keys. Inserting into a
 * full array pushes its largest entry to the overflow, and keys above all 16 array keys go
 * straight there. Removing from the array pulls the smallest overflow key back in. Keys must be
 * Comparable, and put, remove and clear all call checkMutable first, which fails once immutable is
 * set.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SortedArrayMap extends AbstractMap {
    public static final int DEFAULT_SIZE = 0;
    public Object[] entries;
    public Map descendingOverflow;
    public volatile SetView entrySetView;
    public boolean immutable;
    public int entryCount;
    public Map overflow;

    {
        // Starts as the shared empty map; ensureOverflowMap swaps in a TreeMap on first need.
        overflow = Collections.EMPTY_MAP;
        descendingOverflow = overflow;
    }

    public final Set getOverflowEntrySet() {
        return overflow.isEmpty() ? Collections.EMPTY_SET :
                overflow.entrySet();
    }

    public final Object putEntry(Comparable k, Object v) {
        checkMutable();
        int index = binarySearch(k);
        if (index >= 0) {
            return ((ArrayMapEntry) this.entries[index]).setValue(v);
        }
        checkMutable();
        if (this.entries == null) {
            // The 16-slot array is allocated on the first insert and again after clear drops it.
            this.entries = new Object[16];
        }
        // Converts the search result to the insertion index, e.g. -3 becomes 2.
        int insertAt = -(index + 1);
        if (insertAt >= 16) {
            return ensureOverflowMap().put(k, v);
        }
        // A full array evicts its largest entry to the overflow first, freeing slot 15 for the
        // shift.
        if (this.entryCount == 16) {
            ArrayMapEntry entry = (ArrayMapEntry) this.entries[15];
            entryCount = 15;
            ensureOverflowMap().put(entry.key, entry.value);
        }
        Object[] array = this.entries;
        System.arraycopy(array, insertAt, array, insertAt + 1, 15 - insertAt);
        this.entries[insertAt] = new ArrayMapEntry(this, k, v);
        entryCount++;
        // A key added to the array returns null, even when an entry was evicted.
        return null;
    }

    public final ArrayMapEntry getEntry(int i) {
        // Bounds are checked against entryCount, not the array length, so unused slots are
        // unreachable.
        if (i >= entryCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return (ArrayMapEntry) entries[i];
    }

    @Override
    public final void clear() {
        checkMutable();
        if (entryCount != 0) {
            // Drops the array entirely; the overflow is emptied in place and stays a TreeMap if it
            // already is one.
            entries = null;
            entryCount = 0;
        }
        if (!overflow.isEmpty()) {
            overflow.clear();
        }
    }

    @Override
    public final boolean containsKey(Object obj) {
        Comparable comparable = (Comparable) obj;
        return binarySearch(comparable) >= 0 || overflow.containsKey(comparable);
    }

    @Override
    public final Set entrySet() {
        if (entrySetView == null) {
            entrySetView = new SetView(4, this);
        }
        return entrySetView;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SortedArrayMap)) {
            return super.equals(obj);
        }
        SortedArrayMap other = (SortedArrayMap) obj;
        int size = size();
        if (size != other.size()) {
            return false;
        }
        // When the array/overflow split differs, falls back to a generic entry-set comparison.
        // Otherwise it compares array entries pairwise, then the overflow maps.
        int count = entryCount;
        if (count != other.entryCount) {
            return entrySet().equals(other.entrySet());
        }
        for (int index = 0; index < count; index++) {
            if (!getEntry(index).equals(other.getEntry(index))) {
                return false;
            }
        }
        if (count != size) {
            return overflow.equals(other.overflow);
        }
        return true;
    }

    @Override
    public final Object get(Object obj) {
        Comparable comparable = (Comparable) obj;
        int binarySearch = binarySearch(comparable);
        if (binarySearch >= 0) {
            return ((ArrayMapEntry) this.entries[binarySearch]).value;
        }
        return this.overflow.get(comparable);
    }

    @Override
    public final int hashCode() {
        int overflowHash = 0;
        int sum = 0;
        int count = entryCount;
        for (int index = 0; index < count; index++) {
            sum += entries[index].hashCode();
        }
        if (overflow.size() > 0) {
            overflowHash = overflow.hashCode();
        }
        return sum + overflowHash;
    }

    // Returns the index of the key, or -(insertion point + 1) when it is absent.
    public final int binarySearch(Comparable k) {
        int count = entryCount;
        int high = count - 1;
        // Fast path: comparing with the largest array key first means a key above all others costs
        // one comparison.
        if (high >= 0) {
            int compareTo = k.compareTo(((ArrayMapEntry) this.entries[high]).key);
            if (compareTo > 0) {
                return -(count + 1);
            }
            if (compareTo == 0) {
                return high;
            }
        }
        int low = 0;
        while (low <= high) {
            int mid = (low + high) / 2;
            int cmp = k.compareTo(((ArrayMapEntry) this.entries[mid]).key);
            if (cmp < 0) {
                high = mid - 1;
            } else if (cmp <= 0) {
                return mid;
            } else {
                low = mid + 1;
            }
        }
        // For example, keys 2, 5, 9 and target 7 end with low 2, returning -3.
        return -(low + 1);
    }

    @Override
    public final Object put(Object k, Object v) {
        return putEntry((Comparable) k, v);
    }

    @Override
    public final Object remove(Object k) {
        checkMutable();
        Comparable key = (Comparable) k;
        int binarySearch = binarySearch(key);
        if (binarySearch >= 0) {
            return removeEntryAt(binarySearch);
        }
        if (overflow.isEmpty()) {
            return null;
        }
        // Keys missing from the array can only be in the overflow, which is consulted only when
        // non-empty.
        return overflow.remove(key);
    }

    @Override
    public final int size() {
        return entryCount + overflow.size();
    }

    public final void checkMutable() {
        if (!immutable) {
            return;
        }
        ErrorUtil.throwUnsupported();
    }

    public final Object removeEntryAt(int i) {
        checkMutable();
        Object removed = ((ArrayMapEntry) this.entries[i]).value;
        Object[] array = this.entries;
        int next = i + 1;
        // Moves the entries after i down one slot; e.g. removing index 3 of 16 shifts 12 entries.
        System.arraycopy(array, next, array, i, (entryCount - i) - 1);
        this.entryCount--;
        // Refills from the overflow's smallest entry so the array keeps the smallest keys. For
        // example, 16 array entries with overflow {20, 30} end with 20 in slot 15 after a removal.
        if (!this.overflow.isEmpty()) {
            Iterator it = ensureOverflowMap().entrySet().iterator();
            Map.Entry entry = (Map.Entry) it.next();
            this.entries[this.entryCount] = new ArrayMapEntry(this, (Comparable) entry.getKey(), entry.getValue());
            this.entryCount++;
            it.remove();
        }
        return removed;
    }

    public final SortedMap ensureOverflowMap() {
        checkMutable();
        // Replaces the empty map with a TreeMap once and keeps descendingOverflow as its
        // descending view; later calls return that same map.
        if (overflow.isEmpty() && !(overflow instanceof TreeMap)) {
            TreeMap treeMap = new TreeMap();
            overflow = treeMap;
            descendingOverflow = treeMap.descendingMap();
        }
        return (SortedMap) overflow;
    }
}
