package unnamed;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A binary min-heap ordered by a comparator (the priority queue of TileMap's path search, which
 * pops queue[0] inline and calls siftDown itself). push removes the entries a MultiTypeHolder
 * matches.
 */
public class MenuBuilder extends UnlockContext {
    /** The dungeon exit-point menu role (ActionClickListener 19): its item row. */
    public Object pairs;

    /** The lifecycle role of this name (Play services' lifecycle fragment, DispatchRunnable2 21): the state reached and the saved state. */
    public int lifecycleState;
    public Object savedState;

    public final Comparator comparator;
    public Object queue = new Object[16];
    public int size;

    public MenuBuilder(Comparator comparator) {
        this.comparator = comparator;
    }

    /** The achievements role: where unlocks happen (see UnlockContext). */
    public MenuBuilder(android.content.Context host) {
        super(host);
        this.comparator = null;
    }

    public final void reset() {
        Arrays.fill((Object[]) queue, null);
        size = 0;
    }

    public final void add(Object entry) {
        Object[] q = (Object[]) queue;
        if (size == q.length) {
            queue = q = Arrays.copyOf(q, size * 2);
        }
        siftUp(size++, entry);
    }

    /** Drops every entry the holder matches. */
    public final void push(MultiTypeHolder holder) {
        Object[] q = (Object[]) queue;
        int n = 0;
        for (int i = 0; i < size; i++) {
            if (!holder.matches(q[i])) {
                q[n++] = q[i];
            }
        }
        Arrays.fill(q, n, size, null);
        size = n;
        for (int i = size / 2 - 1; i >= 0; i--) {
            siftDown(i, q[i]);
        }
    }

    public final void siftUp(int k, Object entry) {
        Object[] q = (Object[]) queue;
        while (k > 0) {
            int parent = (k - 1) >>> 1;
            Object p = q[parent];
            if (comparator.compare(entry, p) >= 0) {
                break;
            }
            q[k] = p;
            k = parent;
        }
        q[k] = entry;
    }

    public final void siftDown(int k, Object entry) {
        Object[] q = (Object[]) queue;
        int half = size >>> 1;
        while (k < half) {
            int child = 2 * k + 1;
            Object c = q[child];
            int right = child + 1;
            if (right < size && comparator.compare(c, q[right]) > 0) {
                c = q[child = right];
            }
            if (comparator.compare(entry, c) <= 0) {
                break;
            }
            q[k] = c;
            k = child;
        }
        q[k] = entry;
    }
}
