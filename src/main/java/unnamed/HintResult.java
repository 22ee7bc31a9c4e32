package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * What HintFinder.find found: the board state with the hint applied (data), the cells it changes
 * (area, changes, points as runs of x = start, y = length on line), the line it works on
 * (orientation 0 column / 1 row, lineIndex, lineClues with the clues' leftmost starts and rightmost
 * ends for the arrows item) and its cost. The auto-solver reads cells (the answer) and remaining.
 */
public class HintResult {
    public Rect area;
    public Rect bounds = new Rect();
    public int column = -1;
    public int row = -1;
    public int orientation;
    public int lineIndex = -1;
    public int line = -1;
    public ClueLine lineClues;
    public int[] starts;
    public int[] ends;
    public boolean lineSolvable;
    public byte[] lineData;
    public ArrayList changes;
    public ArrayList points;
    public byte[] data;
    public int freeCost;
    public int itemCost;
    /** Auto-solver: the answer, row-major (0 background). */
    public byte[] cells;
    /** Auto-solver: cells still to change before the next search. */
    public int remaining;
}
