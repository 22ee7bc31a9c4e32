package unnamed;

/** A favourite, trashed or listed author with counts of the author's puzzles. */
public final class AuthorEntry {
    public final String name;
    /** New puzzles by the author since the last list update. */
    public int count;
    public int solved;
    public int total;

    public AuthorEntry(String name) {
        this.name = name;
    }
}
