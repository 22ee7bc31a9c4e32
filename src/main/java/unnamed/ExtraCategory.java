package unnamed;

/** A link from a bundled category to one of the fixed categories ("extra" in cat.json). */
public final class ExtraCategory {
    public int categoryIndex;
}
