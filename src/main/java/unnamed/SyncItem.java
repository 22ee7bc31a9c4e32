package unnamed;

/** A category's finished entries as the cloud sync blob holds them. */
public abstract class SyncItem {
    public String key;
    public boolean finished;

    public abstract boolean isIdBased();

    public abstract int count();

    /** Adds a finished entry by id (id-based) or name. */
    public abstract void addEntry(int id, String name);

    /** Returns true when the entry was there. */
    public abstract boolean removeEntry(int id, String name);

    public abstract void addGame(BaseGame game);
}
