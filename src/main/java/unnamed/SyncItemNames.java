/*
 * Holds a category's finished entries as a sorted set of base names. The id argument is ignored,
 * and a repeated name is stored once, so count() gives distinct names.
 */
package unnamed;

import java.util.TreeSet;

/** A bundled or user category's entries, by base name. */
public final class SyncItemNames extends SyncItem {
    public final TreeSet<String> nameSet = new TreeSet<>();

    @Override
    public boolean isIdBased() {
        return false;
    }

    @Override
    public int count() {
        return nameSet.size();
    }

    @Override
    public void addEntry(int id, String name) {
        nameSet.add(name);
    }

    @Override
    public boolean removeEntry(int id, String name) {
        return nameSet.remove(name);
    }

    @Override
    public void addGame(BaseGame game) {
        // TreeSet orders by String.compareTo, so a null base name throws NullPointerException.
        nameSet.add(game.getBaseName());
    }
}
