package unnamed;

/** A set of items whose collected entries are bits; count is how many are still missing. */
public class BonusSet {
    public Entry[] entries;
    public int count;
    public int bits;
    public int rankColor;

    public static final class Entry {
        public final int itemIndex;

        public Entry(int itemIndex) {
            this.itemIndex = itemIndex;
        }
    }

    public final boolean isSet(int index) {
        return (bits & (1 << index)) != 0;
    }
}
