package unnamed;

/** A random sequence that repeats for the same seed (a day's city events). */
public final class SeededRandom extends java.util.Random {
    public SeededRandom(long seed) {
        super(seed);
    }

    /** Draws (and discards) one value: the callers' fixed draws keep a day's sequence in step. */
    public int next() {
        return nextInt();
    }
}
