package unnamed;

/**
 * The clues of one side of the board: set 0 has one line per column, set 1 one per row. The clue
 * numbers are drawn as cells in depth rows of count cells; clue k of a line with n clues sits in
 * row depth - n + k, so every line's clues end at the board edge.
 */
public final class ClueSet {
    /** Number of lines: the board width for set 0, its height for set 1. */
    public int count;
    /** The largest number of clues in one line. */
    public int depth;
    public ClueLine[] lines = new ClueLine[0];
    /** The clue number cells, depth rows of count; their firstState is 1 once the number is placed. */
    public CardState[] cells = new CardState[0];
    /** A board snapshot's copy: the Grid.changeCount and rotation it was copied at. */
    public int version;
    public boolean locked;

    /** The cell of clue k of the given line. */
    public CardState cellOf(int line, int k) {
        return cells[(depth - lines[line].clues.length + k) * count + line];
    }

    /**
     * Builds the lines of this side from the board values (solution, or the player's states when
     * fromStates is set): a run of equal positive values is one clue.
     */
    public void build(Grid grid, int side, boolean fromStates) {
        count = side == 0 ? grid.width : grid.height;
        int length = side == 0 ? grid.height : grid.width;
        lines = new ClueLine[count];
        depth = 0;
        java.util.ArrayList<Clue> runs = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            runs.clear();
            int prev = 0;
            int run = 0;
            for (int pos = 0; pos <= length; pos++) {
                int value = 0;
                if (pos < length) {
                    CardState cell = grid.cells[side == 0 ? pos * grid.width + i : i * grid.width + pos];
                    value = fromStates ? Math.max(cell.currentState, 0) : cell.solution;
                }
                if (value != prev) {
                    if (prev >= 1) runs.add(new Clue(run, prev));
                    prev = value;
                    run = 0;
                }
                run++;
            }
            ClueLine line = new ClueLine();
            line.clues = runs.toArray(new Clue[0]);
            for (int k = 0; k < line.clues.length; k++) {
                // adjacent clues of the same colour need a gap between them
                if (k > 0 && line.clues[k].color == line.clues[k - 1].color) line.sum++;
                line.sum += line.clues[k].length;
                line.filledCount += line.clues[k].length;
            }
            lines[i] = line;
            depth = Math.max(depth, line.clues.length);
        }
        CardState[] old = cells;
        cells = new CardState[count * depth];
        for (int k = 0; k < cells.length; k++) {
            cells[k] = k < old.length ? old[k] : new CardState();
            cells[k].currentState = -1;
            cells[k].firstState = -1;
        }
    }
}
