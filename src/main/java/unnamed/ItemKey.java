package unnamed;

/** The tag of a list row that also needs its position. */
public final class ItemKey {
    public final int position;
    public final Object entry;

    public ItemKey(int position, Object entry) {
        this.position = position;
        this.entry = entry;
    }
}
