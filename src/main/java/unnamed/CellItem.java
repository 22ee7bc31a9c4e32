package unnamed;

import java.util.ArrayList;

/**
 * One clue during the line analysis: the span of positions it can take (rightStart is its lowest
 * start, leftEnd its highest end) and the filled runs it may cover.
 */
public final class CellItem {
    public Clue clue;
    public int index;
    public int leftEnd;
    public int rightStart;
    public ArrayList<CellInfo> spans = new ArrayList<>();
    /** The run the clue was pinned to. */
    public CellInfo match;
    /** Placed by the run-of-equal-clues rule. */
    public boolean fixed;

    /** Pins the clue to the run, in both directions. */
    public void assign(CellInfo info) {
        match = info;
        info.match = this;
    }
}
