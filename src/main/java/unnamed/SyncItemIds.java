/*
 * Holds a category's finished entries as a sorted set of puzzle ids. The name argument is ignored,
 * and a repeated id is stored once, so count() gives distinct ids.
 */
package unnamed;

import java.util.TreeSet;

/** The downloaded category's entries, by puzzle id. */
public final class SyncItemIds extends SyncItem {
    public final TreeSet<Integer> idSet = new TreeSet<>();

    @Override
    public boolean isIdBased() {
        return true;
    }

    @Override
    public int count() {
        return idSet.size();
    }

    @Override
    public void addEntry(int id, String name) {
        idSet.add(id);
    }

    @Override
    public boolean removeEntry(int id, String name) {
        return idSet.remove(id);
    }

    @Override
    public void addGame(BaseGame game) {
        // Only LibraryPuzzle games fit here; any other BaseGame fails the cast with
        // ClassCastException.
        idSet.add(((LibraryPuzzle) game).id);
    }
}
