package unnamed;

/** The levels a quest's task can use: puzzle sizes from minSize to maxSize. */
public final class LevelSet {
    public final int minSize;
    public final int maxSize;
    /** Places a quest step visits (VisitTracker marks each). */
    public TextSpan[] spans;
    /** A perk level of the hero's skills dialog (ComponentHolder.bindSkills): its price and the skill points it needs. */
    public TextSpan[] costs;
    public int requiredPoints;

    public LevelSet(int minSize, int maxSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
    }
}
