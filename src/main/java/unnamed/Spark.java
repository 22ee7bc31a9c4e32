package unnamed;

/** The renderer's copy of one board particle (BoardSnapshot.refreshFromGame copies GA's particles). */
public final class Spark {
    public float x;
    public float y;
    public float angle;
    /** Life left, counting down; the particle shows once it drops to its type's lifetime. */
    public float progress;
    /** The life at which the particle ends. */
    public float phase;
    public float size;
}
