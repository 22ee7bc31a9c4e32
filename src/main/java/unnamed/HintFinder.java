package unnamed;

import android.graphics.Rect;

import com.mimeno.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The nonogram line logic of the board: the hint search (find), the full solver of the editor's
 * solve check (solve, run by SolverThread on the colours in input) and loading a hint's board
 * state into the grid (loadInto).
 *
 * Cells are kept as bit masks of what they can still be: bit 0 background, bit c palette colour c.
 * A line is solved by placing its clues as far as possible to both sides over every placement that
 * fits the masks (colour blocks of the same colour need a gap, different colours may touch).
 */
public class HintFinder {
    /** Hash table sizes of ColorHistogram, by growth step. */
    public static final int[] sizes = {1021, 2039, 4093, 8191, 16381, 32749, 65521, 131071, 262139, 524287,
            1048573, 2097143, 4194301, 8388593};
    /** A solver runs; GA clears it when the board closes. */
    public static volatile boolean running;
    /** Cells were moved by drag and drop in this game (reported with the finish flags). */
    public static boolean dragNDrop;

    /** Solver time limit. */
    public static final long TIME_LIMIT_MS = 20000L;

    // ----- solve(): editor's solve check -----
    /** The board the check runs for. */
    public Grid grid;
    /** Row-major cell colours of the board to solve: 0 background, c palette colour. */
    public byte[] input;
    /** One solution found (row-major, 0 background), or null. */
    public byte[] solution;
    public volatile boolean cancelled;
    public volatile boolean timedOut;
    public volatile boolean finished;
    /** -3 cancelled or timed out, 0 no solution, 1 unique (detail below), 2 more than one. */
    public int resultType;
    /**
     * For a unique solution: 1 every line solvable at once, 2 line logic, 4 line logic with
     * single contradictions, 5 recursion.
     */
    public int resultDetail;

    private long deadline;
    private int depthUsed;

    public void release() {
        grid = null;
        input = null;
    }

    // ---------------------------------------------------------------- line logic

    /** The clue lengths and colours of a line. */
    static final class LineClues {
        final int[] len;
        final int[] col;

        LineClues(int[] len, int[] col) {
            this.len = len;
            this.col = col;
        }

        static LineClues of(ClueLine line) {
            int n = line.clues.length;
            int[] len = new int[n];
            int[] col = new int[n];
            for (int i = 0; i < n; i++) {
                len[i] = line.clues[i].length;
                col[i] = line.clues[i].color;
            }
            return new LineClues(len, col);
        }

        static LineClues of(byte[] values, int start, int step, int n) {
            ArrayList<int[]> runs = new ArrayList<>();
            int prev = 0;
            int run = 0;
            for (int p = 0; p <= n; p++) {
                int v = p < n ? Math.max(values[start + p * step], 0) : 0;
                if (v != prev) {
                    if (prev >= 1) runs.add(new int[]{run, prev});
                    prev = v;
                    run = 0;
                }
                run++;
            }
            int[] len = new int[runs.size()];
            int[] col = new int[runs.size()];
            for (int i = 0; i < len.length; i++) {
                len[i] = runs.get(i)[0];
                col[i] = runs.get(i)[1];
            }
            return new LineClues(len, col);
        }
    }

    /**
     * Solves one line. mask holds what each cell can be; out receives the union of all placements
     * that fit. Returns false when no placement fits. When starts/ends are given they receive the
     * leftmost start and the rightmost end (last cell) of every clue.
     */
    static boolean solveLine(int[] mask, LineClues c, int[] out, int[] starts, int[] ends) {
        int n = mask.length;
        int k = c.len.length;
        // suffix[i][j]: clues j.. can be placed in cells i..n-1
        boolean[][] suffix = new boolean[n + 2][k + 1];
        suffix[n][k] = true;
        suffix[n + 1][k] = true;
        for (int i = n - 1; i >= 0; i--) {
            for (int j = k; j >= 0; j--) {
                boolean ok = (mask[i] & 1) != 0 && suffix[i + 1][j];
                if (!ok && j < k) {
                    int target = blockTarget(mask, c, i, j);
                    ok = target >= 0 && suffix[target][j + 1];
                }
                suffix[i][j] = ok;
            }
        }
        if (!suffix[0][0]) return false;
        boolean[][] reach = new boolean[n + 2][k + 1];
        reach[0][0] = true;
        Arrays.fill(out, 0);
        if (starts != null) {
            Arrays.fill(starts, Integer.MAX_VALUE);
            Arrays.fill(ends, -1);
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= k; j++) {
                if (!reach[i][j]) continue;
                if ((mask[i] & 1) != 0 && suffix[i + 1][j]) {
                    reach[i + 1][j] = true;
                    out[i] |= 1;
                }
                if (j < k) {
                    int target = blockTarget(mask, c, i, j);
                    if (target >= 0 && suffix[target][j + 1]) {
                        reach[target][j + 1] = true;
                        int bit = 1 << c.col[j];
                        int e = i + c.len[j];
                        for (int p = i; p < e; p++) out[p] |= bit;
                        if (target > e) out[e] |= 1;
                        if (starts != null) {
                            starts[j] = Math.min(starts[j], i);
                            ends[j] = Math.max(ends[j], e - 1);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (out[i] == 0) return false;
        }
        return true;
    }

    /** Where the line continues after clue j placed at i (with its gap), or -1 if it does not fit. */
    private static int blockTarget(int[] mask, LineClues c, int i, int j) {
        int n = mask.length;
        int e = i + c.len[j];
        if (e > n) return -1;
        int bit = 1 << c.col[j];
        for (int p = i; p < e; p++) {
            if ((mask[p] & bit) == 0) return -1;
        }
        boolean sameNext = j + 1 < c.len.length && c.col[j + 1] == c.col[j];
        if (sameNext) {
            if (e >= n || (mask[e] & 1) == 0) return -1;
            return e + 1;
        }
        // a following cell of the same colour would make the block longer
        if (e < n && (mask[e] & ~bit) == 0) return -1;
        if (e < n && j + 1 == c.len.length && (mask[e] & 1) == 0) return -1;
        return e;
    }

    /** The board masks: width*height cells, lines of columns then rows. */
    static final class Board {
        final int width;
        final int height;
        final LineClues[] columns;
        final LineClues[] rows;
        final int full;
        int[] mask;

        Board(int width, int height, LineClues[] columns, LineClues[] rows, int colorBits) {
            this.width = width;
            this.height = height;
            this.columns = columns;
            this.rows = rows;
            this.full = colorBits | 1;
            this.mask = new int[width * height];
            Arrays.fill(mask, full);
        }

        int lineLength(int axis) {
            return axis == 0 ? height : width;
        }

        int index(int axis, int line, int pos) {
            return axis == 0 ? pos * width + line : line * width + pos;
        }

        int[] read(int axis, int line) {
            int n = lineLength(axis);
            int[] m = new int[n];
            for (int p = 0; p < n; p++) m[p] = mask[index(axis, line, p)];
            return m;
        }

        LineClues clues(int axis, int line) {
            return axis == 0 ? columns[line] : rows[line];
        }

        boolean solved() {
            for (int m : mask) {
                if (Integer.bitCount(m) != 1) return false;
            }
            return true;
        }

        /**
         * Line logic to the fixpoint. Returns false on a contradiction; sweeps counts the passes
         * over all lines that changed something.
         */
        boolean propagate(HintFinder owner, int[] sweeps) {
            boolean[][] dirty = {new boolean[width], new boolean[height]};
            Arrays.fill(dirty[0], true);
            Arrays.fill(dirty[1], true);
            boolean any = true;
            while (any) {
                any = false;
                boolean changedThisSweep = false;
                for (int axis = 0; axis < 2; axis++) {
                    int count = axis == 0 ? width : height;
                    for (int line = 0; line < count; line++) {
                        if (!dirty[axis][line]) continue;
                        dirty[axis][line] = false;
                        if (owner != null && owner.stopped()) return true;
                        int[] m = read(axis, line);
                        int[] out = new int[m.length];
                        if (!solveLine(m, clues(axis, line), out, null, null)) return false;
                        for (int p = 0; p < m.length; p++) {
                            int v = out[p] & m[p];
                            if (v == 0) return false;
                            if (v != m[p]) {
                                mask[index(axis, line, p)] = v;
                                dirty[1 - axis][p] = true;
                                any = true;
                                changedThisSweep = true;
                            }
                        }
                    }
                }
                if (changedThisSweep && sweeps != null) sweeps[0]++;
            }
            return true;
        }

        byte[] values() {
            byte[] v = new byte[mask.length];
            for (int i = 0; i < mask.length; i++) {
                v[i] = (byte) Integer.numberOfTrailingZeros(mask[i]);
            }
            return v;
        }
    }

    static Board boardOf(byte[] values, int width, int height) {
        LineClues[] columns = new LineClues[width];
        LineClues[] rows = new LineClues[height];
        int bits = 0;
        for (byte v : values) {
            if (v > 0) bits |= 1 << v;
        }
        for (int x = 0; x < width; x++) columns[x] = LineClues.of(values, x, width, height);
        for (int y = 0; y < height; y++) rows[y] = LineClues.of(values, y * width, 1, width);
        return new Board(width, height, columns, rows, bits == 0 ? 2 : bits);
    }

    static Board boardOf(Grid grid) {
        LineClues[] columns = new LineClues[grid.width];
        LineClues[] rows = new LineClues[grid.height];
        int bits = 0;
        for (int a = 0; a < 2; a++) {
            ClueSet set = grid.clueSets[a];
            for (int i = 0; i < set.lines.length; i++) {
                LineClues c = LineClues.of(set.lines[i]);
                for (int col : c.col) bits |= 1 << col;
                if (a == 0) columns[i] = c;
                else rows[i] = c;
            }
        }
        for (int x = 0; x < grid.width; x++) {
            if (columns[x] == null) columns[x] = new LineClues(new int[0], new int[0]);
        }
        for (int y = 0; y < grid.height; y++) {
            if (rows[y] == null) rows[y] = new LineClues(new int[0], new int[0]);
        }
        return new Board(grid.width, grid.height, columns, rows, bits == 0 ? 2 : bits);
    }

    boolean stopped() {
        if (cancelled) return true;
        if (deadline != 0 && System.currentTimeMillis() > deadline) {
            timedOut = true;
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- full solver

    /**
     * Solves the puzzle whose picture is in input (the clues are made from it) and sets
     * solution, resultType and resultDetail.
     */
    public void solve() {
        running = true;
        try {
            deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
            int width = grid.width;
            int height = grid.height;
            Board board = boardOf(input, width, height);
            resultDetail = 0;
            solution = null;
            // one pass over the lines from nothing: is every cell known at once?
            Board first = new Board(width, height, board.columns, board.rows, board.full & ~1);
            boolean trivial = onePass(first);
            int[] sweeps = {0};
            if (!board.propagate(this, sweeps)) {
                resultType = stopped() ? -3 : 0;
                return;
            }
            if (stopped()) {
                resultType = -3;
                return;
            }
            if (board.solved()) {
                solution = board.values();
                resultType = 1;
                resultDetail = trivial ? 1 : 2;
                return;
            }
            ArrayList<byte[]> found = new ArrayList<>();
            depthUsed = 0;
            search(board, found, 0);
            if (stopped()) {
                resultType = -3;
                if (!found.isEmpty()) solution = found.get(0);
                return;
            }
            if (found.isEmpty()) {
                resultType = 0;
            } else if (found.size() > 1) {
                resultType = 2;
                solution = found.get(0);
            } else {
                resultType = 1;
                solution = found.get(0);
                resultDetail = depthUsed <= 1 ? 4 : 5;
            }
        } finally {
            finished = true;
            running = false;
        }
    }

    private static boolean onePass(Board b) {
        for (int axis = 0; axis < 2; axis++) {
            int count = axis == 0 ? b.width : b.height;
            for (int line = 0; line < count; line++) {
                int[] m = b.read(axis, line);
                Arrays.fill(m, b.full);
                int[] out = new int[m.length];
                if (!solveLine(m, b.clues(axis, line), out, null, null)) return false;
                for (int p = 0; p < m.length; p++) {
                    int i = b.index(axis, line, p);
                    if (Integer.bitCount(out[p]) == 1) b.mask[i] = out[p];
                }
            }
        }
        for (int m : b.mask) {
            if (Integer.bitCount(m) != 1) return false;
        }
        return true;
    }

    /** Depth-first search over an undecided cell, stopping after two solutions. */
    private void search(Board board, ArrayList<byte[]> found, int depth) {
        if (found.size() > 1 || stopped()) return;
        depthUsed = Math.max(depthUsed, depth + 1);
        int best = -1;
        int bestBits = Integer.MAX_VALUE;
        for (int i = 0; i < board.mask.length; i++) {
            int bits = Integer.bitCount(board.mask[i]);
            if (bits > 1 && bits < bestBits) {
                best = i;
                bestBits = bits;
                if (bits == 2) break;
            }
        }
        if (best < 0) {
            found.add(board.values());
            return;
        }
        int m = board.mask[best];
        for (int v = 0; v < 32 && found.size() < 2; v++) {
            if ((m & (1 << v)) == 0) continue;
            int[] saved = board.mask.clone();
            board.mask[best] = 1 << v;
            if (board.propagate(this, null)) {
                if (stopped()) return;
                if (board.solved()) {
                    found.add(board.values());
                } else {
                    search(board, found, depth + 1);
                }
            }
            board.mask = saved;
        }
    }

    // ---------------------------------------------------------------- hints

    /** The player's cell as a mask: unknown cells (and wrong ones) can be anything. */
    private static int knownMask(CardState cell, int full) {
        int s = cell.currentState;
        int answer = cell.solution <= 0 ? 0 : cell.solution;
        int value = s <= 0 ? (s == 0 ? 0 : -1) : s;
        if (value < 0 || value != answer) return full;
        return 1 << value;
    }

    /**
     * Looks for the next hint on the grid. With fullSolve the whole solution is put in
     * result.cells (the auto-solver) and result.bounds is the first line that line logic can
     * advance. Otherwise the first line (rows and columns alternately by size of the gain) that
     * line logic advances from the player's correct cells is the hint: result.data holds the board
     * with it applied, area/changes/points the cells it changes; arrows get the clues' leftmost
     * starts and rightmost ends. Returns false when nothing is left to hint. A mass hint (GA.giveHint's items 19,
     * 126, ...) reveals up to massCount filled cells of the answer in the grid itself.
     */
    public boolean find(boolean fullSolve, boolean arrows, boolean wholeLine, boolean cellOnly, boolean mass,
                        int massCount, Grid grid, HintResult result) {
        this.grid = grid;
        if (mass) {
            int left = massCount;
            for (int i = 0; i < grid.cellCount && left > 0; i++) {
                CardState c = grid.cells[i];
                if (c.solution >= 1 && c.currentState != c.solution) {
                    c.setTarget(c.solution);
                    left--;
                }
            }
            return left < massCount;
        }
        Board board = boardOf(grid);
        for (int i = 0; i < grid.cellCount; i++) {
            board.mask[i] = knownMask(grid.cells[i], board.full);
        }
        result.column = -1;
        result.row = -1;
        result.data = grid.saveStateBytes();
        if (fullSolve) {
            byte[] cells = new byte[grid.cellCount];
            int remaining = 0;
            for (int i = 0; i < grid.cellCount; i++) {
                CardState c = grid.cells[i];
                byte answer = c.solution <= 0 ? 0 : c.solution;
                cells[i] = answer;
                int s = c.currentState <= 0 ? (c.currentState == 0 ? 0 : -1) : c.currentState;
                if (s != answer && !(answer == 0 && s == -1)) remaining++;
            }
            result.cells = cells;
            result.remaining = remaining;
        }
        // the line that gains most from line logic
        int bestAxis = -1;
        int bestLine = -1;
        int bestGain = 0;
        int[] bestOut = null;
        int[] bestStarts = null;
        int[] bestEnds = null;
        for (int axis = 1; axis >= 0; axis--) {
            int count = axis == 0 ? grid.width : grid.height;
            for (int line = 0; line < count; line++) {
                int[] m = board.read(axis, line);
                int[] out = new int[m.length];
                LineClues c = board.clues(axis, line);
                int[] starts = new int[c.len.length + 1];
                int[] ends = new int[c.len.length + 1];
                if (!solveLine(m, c, out, starts, ends)) continue;
                int gain = 0;
                for (int p = 0; p < m.length; p++) {
                    int v = out[p] & m[p];
                    if (Integer.bitCount(v) == 1 && Integer.bitCount(m[p]) > 1) {
                        CardState cell = grid.getCell(axis, line, p);
                        // a background cell the player left empty is no gain
                        if (v == 1 && cell.currentState == -1 && !arrows && !fullSolve) {
                            continue;
                        }
                        gain++;
                    }
                }
                if (gain > bestGain) {
                    bestGain = gain;
                    bestAxis = axis;
                    bestLine = line;
                    bestOut = out;
                    bestStarts = starts;
                    bestEnds = ends;
                }
            }
        }
        if (bestAxis < 0) {
            // line logic alone does not advance: the first wrong or missing cell of the answer
            for (int i = 0; i < grid.cellCount; i++) {
                CardState c = grid.cells[i];
                int answer = c.solution <= 0 ? 0 : c.solution;
                if (answer > 0 ? c.currentState != answer : c.currentState >= 1) {
                    int x = i % grid.width;
                    int y = i / grid.width;
                    result.area = new Rect(x, y, x, y);
                    result.bounds = new Rect(result.area);
                    result.changes = new ArrayList<>();
                    result.changes.add(new Util.Point(x, y));
                    result.data[i] = (byte) (answer == 0 ? 0 : answer);
                    result.orientation = 1;
                    result.lineIndex = y;
                    result.line = y;
                    result.row = y;
                    result.points = new ArrayList<>();
                    result.points.add(new Util.Point(x, 1));
                    result.freeCost = 1;
                    result.itemCost = 1;
                    return true;
                }
            }
            return fullSolve && result.remaining > 0;
        }
        int n = bestOut.length;
        result.orientation = bestAxis;
        result.lineIndex = bestLine;
        result.line = bestLine;
        if (bestAxis == 0) result.column = bestLine;
        else result.row = bestLine;
        ClueSet set = grid.clueSets[bestAxis];
        result.lineClues = bestLine < set.lines.length ? set.lines[bestLine] : null;
        result.starts = bestStarts;
        result.ends = bestEnds;
        result.lineSolvable = true;
        result.lineData = new byte[n];
        result.changes = new ArrayList<>();
        result.points = new ArrayList<>();
        Rect area = null;
        int runStart = -1;
        for (int p = 0; p <= n; p++) {
            boolean changed = false;
            if (p < n) {
                int[] m = board.read(bestAxis, bestLine);
                int v = bestOut[p] & m[p];
                result.lineData[p] = (byte) (Integer.bitCount(v) == 1 ? Integer.numberOfTrailingZeros(v) : -1);
                if (Integer.bitCount(v) == 1 && Integer.bitCount(m[p]) > 1) {
                    int value = Integer.numberOfTrailingZeros(v);
                    int idx = board.index(bestAxis, bestLine, p);
                    CardState cell = grid.cells[idx];
                    if (!(value == 0 && cell.currentState == -1 && !arrows && !fullSolve)) {
                        changed = true;
                        result.data[idx] = (byte) value;
                        int x = bestAxis == 0 ? bestLine : p;
                        int y = bestAxis == 0 ? p : bestLine;
                        result.changes.add(new Util.Point(x, y));
                        if (area == null) area = new Rect(x, y, x, y);
                        else area.union(x, y);
                    }
                }
            }
            if (changed && runStart < 0) runStart = p;
            if (!changed && runStart >= 0) {
                result.points.add(new Util.Point(runStart, p - runStart));
                runStart = -1;
            }
        }
        result.area = area;
        result.bounds = area == null ? new Rect() : new Rect(area);
        result.freeCost = result.changes.size();
        result.itemCost = result.changes.size();
        return true;
    }

    /**
     * Puts a board state (Grid.saveStateBytes layout: one byte per cell, -1 empty, 0 crossed, c
     * colour) into the grid. Changed cells animate when animate is set; keepCrosses keeps the
     * player's crosses where the data has an empty cell.
     */
    public static void loadInto(Grid grid, byte[] data, boolean animate, boolean keepCrosses, boolean lock,
                                ArrayList<Util.Point> changed) {
        if (data == null) return;
        int n = Math.min(data.length, grid.cellCount);
        for (int i = 0; i < n; i++) {
            CardState cell = grid.cells[i];
            int value = data[i];
            if (keepCrosses && value == -1 && cell.currentState == 0) continue;
            if (cell.currentState != value) {
                cell.setState(value, false, animate);
                if (lock) cell.isInLoop = true;
                if (changed != null) changed.add(new Util.Point(i % grid.width, i / grid.width));
            }
        }
        grid.refreshState();
    }
}
