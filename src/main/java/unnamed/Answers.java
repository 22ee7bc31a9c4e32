package unnamed;

/** One entry of the board's undo history: a Grid.saveState snapshot. */
public final class Answers {
    public byte[] data;
}
