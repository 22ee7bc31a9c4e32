package unnamed;

/** The clues of one column or row, in order from the outer edge towards the board. */
public final class ClueLine {
    public Clue[] clues = new Clue[0];
    /** Cells the clues cover, counting one gap between neighbouring clues of the same colour. */
    public int sum;
    /** Cells the clues fill: the sum of their lengths. */
    public int filledCount;
    /** Set by the line analysis when the filled runs match the clues. */
    public boolean complete;
    /** Set by the line analysis when the filled cells cannot fit the clues. */
    public boolean hasError;
    /** The clues changed since the board was last drawn. */
    public boolean changed;
    /** The clue-to-run assignment of the last line analysis. */
    public ItemArray layout;
    public boolean highlight;
    /** Every clue number of the line is crossed out. */
    public boolean crossedOut;
    public boolean locked;
    public boolean marked;
    public boolean ignored;

    /**
     * A board snapshot's copy of src. On a rotated board the second side's lines read the other
     * way, so their clues are reversed.
     */
    public void copyFrom(Grid grid, int side, ClueLine src) {
        clues = src.clues.clone();
        if (grid.rotated && side == 1) {
            for (int i = 0, j = clues.length - 1; i < j; i++, j--) {
                Clue c = clues[i];
                clues[i] = clues[j];
                clues[j] = c;
            }
        }
        sum = src.sum;
        filledCount = src.filledCount;
        complete = src.complete;
        hasError = src.hasError;
        changed = src.changed;
        crossedOut = src.crossedOut;
        highlight = src.highlight;
    }

    /** True when the runs are exactly the clues, in order, length and colour. */
    public boolean matches(Span[] spans) {
        if (spans.length != clues.length) return false;
        for (int i = 0; i < clues.length; i++) {
            if (spans[i].length != clues[i].length || spans[i].color != clues[i].color) return false;
        }
        return true;
    }
}
