/*
 * Fixed-size, read-only Collection over an array. Every mutator throws
 * UnsupportedOperationException, and queries read the array directly. contains scans linearly, and
 * containsAll checks each argument element through contains. iterator and the typed toArray are
 * delegated to ArrayElementIterator and CollectionArrays. The untyped toArray returns either the
 * array itself or a copy, depending on shareableArray.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public final class ReadOnlyArrayCollection implements Collection, ReadOnlyMarker {

    public final Object[] elements;
    
    /**
     * When true, toArray may return elements without copying, and the caller then shares the array
     * with this collection.
     */
    public final boolean shareableArray;

    public ReadOnlyArrayCollection(Object[] elements, boolean shareableArray) {
        this.elements = elements;
        this.shareableArray = shareableArray;
    }

    @Override
    public final boolean add(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean addAll(Collection elements) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean contains(Object element) {
        Object[] elements = this.elements;
        // index stays -1 when nothing matches; for example, looking for b in [a, b] sets index to
        // 1 and returns true.
        int index = -1;
        // null is matched with == because calling equals on it would throw.
        if (element == null) {
            for (int i = 0; i < elements.length; i++) {
                if (elements[i] == null) {
                    index = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < elements.length; i++) {
                if (element.equals(elements[i])) {
                    index = i;
                    break;
                }
            }
        }
        return index >= 0;
    }

    @Override
    public final boolean containsAll(Collection elements) {
        // An empty argument counts as contained, even when this collection is empty.
        if (elements.isEmpty()) {
            return true;
        }
        for (Object element : elements) {
            if (!contains(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isEmpty() {
        return elements.length == 0;
    }

    @Override
    public final Iterator iterator() {
        return new ArrayElementIterator(this.elements);
    }

    @Override
    public final boolean remove(Object o) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean removeAll(Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final int size() {
        return elements.length;
    }

    @Override
    public final Object[] toArray() {
        Object[] elements = this.elements;
        // The backing array may be handed out as is only when sharing is allowed and it is a plain Object[].
        if (shareableArray && elements.getClass().equals(Object[].class)) {
            return elements;
        }
        // Copying into a true Object[] means a String[] backing array, for example, comes back as
        // Object[], so callers can store any object in the result without ArrayStoreException.
        return Arrays.copyOf(elements, elements.length, Object[].class);
    }

    @Override
    public final Object[] toArray(Object[] array) {
        return CollectionArrays.toArray(this, array);
    }
}
