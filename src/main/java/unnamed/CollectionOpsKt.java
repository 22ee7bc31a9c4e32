/*
 * Two static collection helpers: one appends every element of an iterable to a collection, and the
 * other removes the head of an IndexedDeque.
 */
package unnamed;

import java.util.Collection;
import java.util.NoSuchElementException;

public abstract class CollectionOpsKt extends CollectionOpsBase {
    public static void addAllItems(Collection collection, Iterable iterable) {
        // A null iterable throws NullPointerException here, before the collection is touched.
        iterable.getClass();
        // A Collection source is added with one addAll call; any other iterable is added element
        // by element.
        if (iterable instanceof Collection) {
            collection.addAll((Collection) iterable);
            return;
        }
        for (Object next : iterable) {
            collection.add(next);
        }
    }

    public static void removeFirstItem(IndexedDeque deque) {
        // An empty deque throws NoSuchElementException before removeAt(0) is reached.
        if (deque.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        deque.removeAt(0);
    }
}
