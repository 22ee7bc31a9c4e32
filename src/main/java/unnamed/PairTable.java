package unnamed;

/**
 * One stage of an expedition: the finds it takes (size), the successes it counts toward (goal)
 * and what the stage asks for (content: an AnimationSegment that describes itself).
 */
public final class PairTable {
    public final int size;
    public final int goal;
    public final Object content;

    public PairTable(int size, int goal, Object content) {
        this.size = size;
        this.goal = goal;
        this.content = content;
    }
}
