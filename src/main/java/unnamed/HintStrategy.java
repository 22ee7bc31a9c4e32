package unnamed;

/**
 * A tutorial script: its steps in order and its flags (1 disables the tools item, 4 stops the
 * line analysis, 0x20 empties the first clue side, 0x40 counts progress in steps).
 */
public final class HintStrategy {
    public final int flags;
    public final GameState[] steps;

    public HintStrategy(int flags, GameState[] steps) {
        this.flags = flags;
        this.steps = steps;
    }
}
