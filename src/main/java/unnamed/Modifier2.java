package unnamed;

/** One cost of entering a dungeon level: count of itemId; the half-cost mode halves it (rounded up). */
public class Modifier2 {
    public final int itemId;
    public final int count;

    public Modifier2(int itemId, int count) {
        this.itemId = itemId;
        this.count = count;
    }

    public final int costFor(boolean half) {
        return half ? (count + 1) / 2 : count;
    }
}
