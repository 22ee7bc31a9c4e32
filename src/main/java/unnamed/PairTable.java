package unnamed;

/**
 * One stage of an expedition: the finds it takes (size), the successes it counts toward (goal)
 * and what the stage asks for (content: an AnimationSegment that describes itself).
 */
public final class PairTable {
    public final int size;
    public final int goal;
    public final Object content;
    /** The weighted-table role (GameTables.bonusTable): pairs of weight, value. */
    public final int[] pairs;

    public PairTable(int[] pairs) {
        this.size = pairs.length / 2;
        this.goal = 0;
        this.content = null;
        this.pairs = pairs;
    }

    /** One value, picked with the pairs' weights. */
    public final int pick(Logger2 rng) {
        int total = 0;
        for (int i = 0; i < pairs.length; i += 2) {
            total += pairs[i];
        }
        int roll = rng.nextInt(Math.max(total, 1));
        for (int i = 0; i < pairs.length; i += 2) {
            roll -= pairs[i];
            if (roll < 0) {
                return pairs[i + 1];
            }
        }
        return pairs[pairs.length - 1];
    }

    public PairTable(int size, int goal, Object content) {
        this.size = size;
        this.goal = goal;
        this.content = content;
        this.pairs = null;
    }
}
