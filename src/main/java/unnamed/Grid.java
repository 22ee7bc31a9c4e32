package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.mimeno.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The puzzle board of the game screen: the cells with the player's states and the solution, the
 * palette, and the clue numbers of both sides (clueSets[0] holds one line per column, clueSets[1]
 * one per row). A cell state is -1 when unknown, 0 when crossed out, a palette index from 1 when
 * filled, and -48..-33 for the annotation marks. Board coordinates extend into the clue areas:
 * rows -getExtraRows()..-1 hold the column clues and columns -getExtraColumns()..-1 the row clues.
 * With rotated set the board is shown turned by a quarter: view (x, y) is cell (y, height-1-x).
 */
public final class Grid {
    /** Puts a palette in (setPalette: keepIndex becomes the background, locked keeps the current one); true when the
     * number of colours changed, so the palette bar must be rebuilt (DialogClickHandler 0). */
    public boolean applyColors(int keepIndex, boolean locked, int[] newColors) {
        boolean resized = newColors.length != colors.length;
        setPalette(keepIndex, locked, newColors);
        return resized;
    }

    /** Palette of a new coloured puzzle; entry 0 is the background. */
    public static final int[] DEFAULT_COLORS = {-1, -16777216, -16776961, -16736001, -16719872, -8388353, -65536, -6144};

    public int width;
    public int height;
    public int cellCount;
    public CardState[] cells = new CardState[0];
    public boolean colored;
    /** ARGB palette; entry 0 is the background. */
    public int[] colors = {-1, -16777216};
    /** The palette as the puzzle was loaded, so that changed colours can be found. */
    public int[] initialColors = {-1, -16777216};
    public final ClueSet[] clueSets = {new ClueSet(), new ClueSet()};
    public boolean rotated;
    public boolean mirrored;
    /** One bit per palette index, for colours the player marked. */
    public int markedColors;
    /** Raised whenever the size, the clues or the palette change. */
    public int changeCount;
    /** Editing: the clues follow the player's states instead of the solution. */
    public boolean editing;
    /** The grid takes input; cleared while the solver runs. */
    public boolean active = true;
    /** Clue numbers take taps that commit at once. */
    public boolean numbersShown;
    /** The editor may change the palette colours (a colour picker edit checks it). */
    public boolean colorsEditable = true;

    // ---------------------------------------------------------------- size, palette, loading

    /** A new empty board of the editor (new puzzle, resize); every cell unknown with background as its answer. */
    public void setSize(int w, int h) {
        editing = true;
        width = Math.max(1, w);
        height = Math.max(1, h);
        cellCount = width * height;
        cells = new CardState[cellCount];
        for (int i = 0; i < cellCount; i++) cells[i] = new CardState();
        updateClues();
    }

    public void setColorType(boolean colored) {
        this.colored = colored;
        colors = colored ? DEFAULT_COLORS.clone() : new int[]{-1, -16777216};
        initialColors = colors.clone();
        markedColors = 0;
        changeCount++;
    }

    /**
     * Replaces the palette. With keepIndex >= 0 that entry becomes the background; locked keeps the
     * current entry 0.
     */
    public void setPalette(int keepIndex, boolean locked, int[] newColors) {
        if (newColors == null || newColors.length == 0) return;
        int background = colors[0];
        colors = newColors.clone();
        if (locked) colors[0] = background;
        else if (keepIndex >= 0 && keepIndex < colors.length) {
            int c = colors[0];
            colors[0] = colors[keepIndex];
            colors[keepIndex] = c;
        }
        refreshColors();
    }

    public void refreshColors() {
        for (int i = 0; i < colors.length; i++) colors[i] |= 0xff000000;
        changeCount++;
    }

    /** True when the background is not plain white. */
    public boolean hasCustomBackground() {
        return colored && colors[0] != -1;
    }

    /** A palette whose colours are not in the order of first use on the board. */
    public boolean isUnordered() {
        int next = 1;
        for (CardState cell : cells) {
            int c = editing ? cell.currentState : cell.solution;
            if (c >= next) {
                if (c > next) return true;
                next++;
            }
        }
        return false;
    }

    /** The palette index that fills the most cells. */
    public int findMainColor() {
        int[] counts = new int[colors.length];
        for (CardState cell : cells) {
            int c = editing ? cell.currentState : cell.solution;
            if (c >= 1 && c < counts.length) counts[c]++;
        }
        int best = 1;
        for (int i = 1; i < counts.length; i++) if (counts[i] > counts[best]) best = i;
        return Math.min(best, colors.length - 1);
    }

    /** Word mode is used when the theme's second colour is dark. */
    public static boolean detectWordMode(int color) {
        return ((color >> 16 & 0xFF) * 299 + (color >> 8 & 0xFF) * 587 + (color & 0xFF) * 114) / 1000 < 128;
    }

    /** Loads the puzzle picture of the game; the editor gets the picture as the player's states. */
    public void load(BaseGame game, boolean editMode) throws Exception {
        Util.Point size = new Util.Point();
        int[] pixels = game.decodePixels(size);
        if (pixels == null) throw new IOException("no image");
        fromPixels(pixels, size.x, size.y, game.isPremultiplied(), editMode);
    }

    /** Builds the board from an imported picture of w by h pixels for the editor. */
    public void importBitmap(int[] pixels, int w, int h, boolean colored, boolean keepPalette, boolean editMode, boolean checkEmpty) throws Exception {
        fromPixels(pixels, w, h, colored, editMode);
        if (checkEmpty && countFilled() == 0) throw new Exception("Empty puzzle");
    }

    /**
     * One pixel per cell, at most 80 by 80. Black and white: a cell is filled when the blue byte is
     * below 128. Colour: the distinct colours make the palette, the most common light colour is
     * the background.
     */
    public void fromPixels(int[] pixels, int w, int h, boolean colored, boolean editMode) throws Exception {
        if (w > 80 || h > 80) throw new Exception("map is too big");
        if (w <= 0 || h <= 0) throw new Exception("Zero size");
        this.colored = colored;
        byte[] values = new byte[w * h];
        if (colored) {
            TreeMap<Integer, Integer> counts = new TreeMap<>();
            for (int i = 0; i < w * h; i++) {
                int c = pixels[i] | 0xff000000;
                Integer n = counts.get(c);
                counts.put(c, n == null ? 1 : n + 1);
            }
            if (counts.size() > 32) throw new Exception("too many colors");
            int background = 0;
            float bestScore = -1;
            for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
                float score = e.getValue() * (detectWordMode(e.getKey()) ? 1.0f : 1.2f);
                if (score > bestScore) {
                    bestScore = score;
                    background = e.getKey();
                }
            }
            colors = new int[Math.max(2, counts.size())];
            colors[0] = background;
            if (counts.size() == 1) colors[1] = -16777216;
            int next = 1;
            TreeMap<Integer, Integer> index = new TreeMap<>();
            index.put(background, 0);
            for (Integer c : counts.keySet()) {
                if (c != background) {
                    index.put(c, next);
                    colors[next++] = c;
                }
            }
            for (int i = 0; i < w * h; i++) values[i] = (byte) (int) index.get(pixels[i] | 0xff000000);
        } else {
            colors = new int[]{-1, -16777216};
            for (int i = 0; i < w * h; i++) values[i] = (byte) ((pixels[i] & 0xFF) < 128 ? 1 : 0);
        }
        initialColors = colors.clone();
        markedColors = 0;
        width = w;
        height = h;
        cellCount = w * h;
        cells = new CardState[cellCount];
        for (int i = 0; i < cellCount; i++) {
            CardState cell = new CardState();
            // firstState is the given code's name of the answer (GA's reveal items, autoFillNextCell)
            cell.solution = cell.firstState = values[i];
            if (editMode) cell.currentState = values[i];
            cells[i] = cell;
        }
        editing = editMode;
        updateClues();
    }

    /** The picture of the puzzle, one pixel per cell; the editor draws the player's states. */
    public Bitmap createBitmap(boolean fillBackground) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                CardState cell = cells[y * width + x];
                int v = editing ? Math.max(cell.currentState, 0) : cell.solution;
                int color;
                if (colored) color = v >= 1 && v < colors.length ? colors[v] : colors[0];
                else color = v >= 1 ? -16777216 : -1;
                bmp.setPixel(x, y, color);
            }
        }
        return bmp;
    }

    // ---------------------------------------------------------------- clues

    /** Rebuilds the clues of both sides from the answer, or from the player's cells while editing. */
    public void updateClues() {
        clueSets[0].build(this, 0, editing);
        clueSets[1].build(this, 1, editing);
        changeCount++;
    }

    public int getExtraColumns() {
        return clueSets[rotated ? 0 : 1].depth;
    }

    public int getExtraRows() {
        return clueSets[rotated ? 1 : 0].depth;
    }

    public int totalWidth() {
        return (rotated ? height : width) + getExtraColumns();
    }

    public int totalHeight() {
        return (rotated ? width : height) + getExtraRows();
    }

    /** The filled runs of one line (axis 0: a column, 1: a row), from its start. */
    public Span[] getSpans(int axis, int line) {
        int length = axis == 0 ? height : width;
        ArrayList<Span> spans = new ArrayList<>();
        int prev = 0;
        int start = 0;
        for (int pos = 0; pos <= length; pos++) {
            int value = pos < length ? Math.max(getCell(axis, line, pos).currentState, 0) : 0;
            if (value != prev) {
                if (prev >= 1) spans.add(new Span(start, pos - start, prev));
                prev = value;
                start = pos;
            }
        }
        return spans.toArray(new Span[0]);
    }

    /**
     * Finds where clue item can lie in the line, scanning from pos in direction step: the first
     * position where its cells are not crossed out and its ends do not touch filled cells of its
     * colour. Returns the start (step 1) or end (step -1), or -1 / length when it fits nowhere.
     */
    public int fitClue(int axis, int line, int length, CellItem item, int pos, int step) {
        int len = item.clue.length;
        int color = item.clue.color;
        for (int p = pos; step > 0 ? p + len <= length : p - len + 1 >= 0; p += step) {
            if (p < 0 || p >= length) break;
            int a = step > 0 ? p : p - len + 1;
            int b = a + len - 1;
            boolean fits = true;
            for (int i = a; i <= b; i++) {
                int s = getCell(axis, line, i).currentState;
                if (s == 0 || (s >= 1 && s != color)) {
                    fits = false;
                    break;
                }
            }
            if (fits && a > 0 && getCell(axis, line, a - 1).currentState == color) fits = false;
            if (fits && b < length - 1 && getCell(axis, line, b + 1).currentState == color) fits = false;
            if (fits) return p;
        }
        return step > 0 ? -1 : length;
    }

    /** Crosses out the unknown cells of a line from..to (inclusive); true if any changed. */
    public boolean crossOutRange(int axis, int line, int from, int to) {
        boolean changed = false;
        int length = axis == 0 ? height : width;
        for (int i = Math.max(from, 0); i <= to && i < length; i++) {
            CardState cell = getCell(axis, line, i);
            if (cell.currentState == -1 || CardState.isBaseRange(cell.currentState)) {
                cell.setState(0, true, true);
                changed = true;
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- cells

    public int countFilled() {
        int n = 0;
        for (CardState cell : cells) if ((editing ? cell.currentState : cell.solution) >= 1) n++;
        return n;
    }

    /** The empty lines around the drawn cells: left, top, right, bottom; null when nothing is drawn. */
    public Rect getBounds() {
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((editing ? cells[y * width + x].currentState : cells[y * width + x].solution) >= 1) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        return maxX < 0 ? null : new Rect(minX, minY, width - 1 - maxX, height - 1 - maxY);
    }

    /** A cell in view coordinates; outside the board the clue cells are returned, or null. */
    public CardState getCell(int x, int y) {
        int w = rotated ? height : width;
        int h = rotated ? width : height;
        if (x >= 0 && y >= 0 && x < w && y < h) {
            return rotated ? cells[(height - 1 - x) * width + y] : cells[y * width + x];
        }
        if (y < 0 && x >= 0 && x < w) {
            ClueSet set = clueSets[rotated ? 1 : 0];
            int row = set.depth + y;
            int line = rotated ? height - 1 - x : x;
            return row >= 0 ? set.cells[row * set.count + line] : null;
        }
        if (x < 0 && y >= 0 && y < h) {
            ClueSet set = clueSets[rotated ? 0 : 1];
            int row = set.depth + x;
            return row >= 0 ? set.cells[row * set.count + y] : null;
        }
        return null;
    }

    public CardState getCell(Util.Point p) {
        return getCell(p.x, p.y);
    }

    /** Cell pos of a line: axis 0 is column line, axis 1 row line. */
    public CardState getCell(int axis, int line, int pos) {
        return cells[axis == 0 ? pos * width + line : line * width + pos];
    }

    /** Inside the board, in view coordinates. */
    public boolean contains(int x, int y) {
        return x >= 0 && y >= 0 && x < (rotated ? height : width) && y < (rotated ? width : height);
    }

    public boolean contains(Util.Point p) {
        return p != null && contains(p.x, p.y);
    }

    /** A board cell that is not unknown. */
    public boolean isCellSet(int x, int y) {
        return contains(x, y) && getCell(x, y).currentState != -1;
    }

    public boolean isHighlightMode() {
        return markedColors != 0;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Every cell back to unknown; clue numbers uncrossed. */
    public void reset() {
        for (CardState cell : cells) {
            cell.setState(-1, false, false);
            cell.marked = false;
            cell.invalid = false;
        }
        for (ClueSet set : clueSets) {
            for (CardState cell : set.cells) {
                cell.setState(-1, false, false);
                cell.firstState = -1;
            }
            for (ClueLine line : set.lines) {
                line.complete = false;
                line.crossedOut = false;
                line.hasError = false;
            }
        }
    }

    /** Clears the player's cells for a restart (GA.resetGame); the puzzle, its solution and clues, stays. */
    public void clear() {
        reset();
    }

    /** Ends a preview: the cells it showed other values in (previousState) show their own again. */
    public void restoreCells() {
        for (CardState cell : cells) {
            // a previewed cell (GA.applySolution) kept its own state and showed the solver's in previousState
            if (cell.updateMode == 6) {
                cell.previousState = cell.currentState;
            }
        }
    }

    /** Recomputes what follows from the cells: the clues while editing. */
    public void refreshState() {
        if (editing) updateClues();
        changeCount++;
    }

    // ---------------------------------------------------------------- geometry

    public void rotatePoint(Util.Point pt) {
        if (pt == null) return;
        if (rotated) {
            int tmp = height - 1 - pt.y;
            pt.y = pt.x;
            pt.x = tmp;
        } else {
            int tmp = pt.y;
            pt.y = height - 1 - pt.x;
            pt.x = tmp;
        }
    }

    public void rotateRect(Rect r) {
        if (r == null) return;
        if (rotated) {
            int tmp = height - 1 - r.top;
            r.top = r.left;
            r.left = tmp;
            tmp = height - 1 - r.bottom;
            r.bottom = r.right;
            r.right = tmp;
        } else {
            int tmp = r.top;
            r.top = height - 1 - r.left;
            r.left = tmp;
            tmp = r.bottom;
            r.bottom = height - 1 - r.right;
            r.right = tmp;
        }
        r.sort();
    }

    public void mirrorRect(Rect r) {
        if (r == null) return;
        int w = rotated ? height : width;
        int left = w - 1 - r.right;
        r.right = w - 1 - r.left;
        r.left = left;
    }

    // ---------------------------------------------------------------- saving

    /**
     * The undo and save snapshot. Play: the cell and clue cell states. Editor (full): also size,
     * colour type and palette, so that a restore can change them.
     */
    public byte[] saveState(boolean full) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(cellCount + 64);
            DataOutputStream out = new DataOutputStream(bos);
            out.writeBoolean(full);
            if (full) {
                out.writeBoolean(colored);
                out.writeInt(width);
                out.writeInt(height);
                out.writeInt(colors.length);
                for (int c : colors) out.writeInt(c);
            }
            for (CardState cell : cells) out.writeByte(cell.getEncodedValue());
            if (!full) {
                for (ClueSet set : clueSets) {
                    out.writeInt(set.cells.length);
                    for (CardState cell : set.cells) out.writeByte(cell.getEncodedValue());
                }
            }
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The instance-state blob: the same as the undo snapshot. */
    public byte[] encode(boolean full) {
        return saveState(full);
    }

    /**
     * Applies a snapshot of saveState. Returns the change bits: 1 palette colours, 2 palette size,
     * 4 board size, 8 colour type; 0 when only cell states changed.
     */
    public int restore(byte[] data, boolean editMode) {
        int changed = 0;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            boolean full = in.readBoolean();
            if (full) {
                boolean newColored = in.readBoolean();
                int w = in.readInt();
                int h = in.readInt();
                int n = in.readInt();
                int[] newColors = new int[n];
                for (int i = 0; i < n; i++) newColors[i] = in.readInt();
                if (newColored != colored) {
                    colored = newColored;
                    changed |= 8;
                }
                if (newColors.length != colors.length) changed |= 2;
                else if (!java.util.Arrays.equals(newColors, colors)) changed |= 1;
                colors = newColors;
                if (w != width || h != height) {
                    width = w;
                    height = h;
                    cellCount = w * h;
                    cells = new CardState[cellCount];
                    for (int i = 0; i < cellCount; i++) cells[i] = new CardState();
                    changed |= 4;
                }
            }
            for (CardState cell : cells) cell.decode(in.readByte());
            if (!full) {
                for (ClueSet set : clueSets) {
                    int n = in.readInt();
                    for (int i = 0; i < n; i++) {
                        byte b = in.readByte();
                        if (i < set.cells.length) set.cells[i].decode(b);
                    }
                }
            } else if (editMode) {
                editing = true;
                updateClues();
            }
        } catch (IOException e) {
            return changed;
        }
        return changed;
    }

    /** Restores a snapshot of saveState; false when it does not fit. */
    public boolean loadState(byte[] data, boolean editMode) {
        if (data == null) return false;
        restore(data, editMode);
        return true;
    }

    /** The cell states, one byte per cell row-major (-1 empty, 0 crossed, c colour): HintResult.data. */
    public byte[] saveStateBytes() {
        byte[] data = new byte[cellCount];
        for (int i = 0; i < cellCount; i++) data[i] = cells[i].currentState;
        return data;
    }

    // ---------------------------------------------------------------- rating

    /** Rates the grid's answer (CardState.solution) as analyze(grid, answer, code, info) does. */
    public static int analyze(Grid grid, int code, PuzzleInfo info) {
        byte[] answer = new byte[grid.cellCount];
        for (int i = 0; i < grid.cellCount; i++) answer[i] = (byte) Math.max(grid.cells[i].solution, 0);
        return analyze(grid, answer, code, info);
    }

    /**
     * Rates a solved picture (row-major, 0 background) for the solve result and publishing: only
     * codes 4 and 5 (unique, line logic) are rated; others come back unchanged. The picture inside
     * its empty margins is checked for mirror symmetry and for how much of it line logic solves
     * one line at a time from nothing (coloring); the result is 12 too many runs (mosaic), 11 mostly
     * coloring, 9 symmetric, 10 some coloring, 8 a true nonogram (no margins, sides multiples of 5),
     * or the code itself. info receives kind, coverage, hasDetails and tooMany.
     */
    public static int analyze(Grid grid, byte[] answer, int code, PuzzleInfo info) {
        if (code >= 8) code = 4;
        if (code != 4 && code != 5) return code;
        int w = grid.width;
        int h = grid.height;
        int left = w, right = -1, top = h, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (answer[y * w + x] > 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) return code;
        boolean margins = left > 0 || top > 0 || right < w - 1 || bottom < h - 1;
        int sw = right - left + 1;
        int sh = bottom - top + 1;
        int area = sw * sh;
        byte[] pic = new byte[area];
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) pic[y * sw + x] = answer[(y + top) * w + x + left];
        }
        int sameH = 0, pairsH = 0, sameV = 0, pairsV = 0;
        for (int y = 0; y < sh; y++) {
            for (int a = 0, b = sw - 1; a < b; a++, b--) {
                if (pic[y * sw + a] == pic[y * sw + b]) sameH++;
                pairsH++;
            }
        }
        for (int x = 0; x < sw; x++) {
            for (int a = 0, b = sh - 1; a < b; a++, b--) {
                if (pic[a * sw + x] == pic[b * sw + x]) sameV++;
                pairsV++;
            }
        }
        int symH = pairsH == 0 ? 100 : sameH * 100 / pairsH;
        int symV = pairsV == 0 ? 100 : sameV * 100 / pairsV;
        boolean symmetric = Math.max(symH, symV) >= 97 || (symH >= 95 && symV >= 95);
        // coloring: cells known after one pass of every line alone
        HintFinder.Board board = HintFinder.boardOf(pic, sw, sh);
        int known = 0;
        int[] counts = new int[sw * sh];
        for (int axis = 0; axis < 2; axis++) {
            int count = axis == 0 ? sw : sh;
            for (int line = 0; line < count; line++) {
                int[] m = board.read(axis, line);
                int[] out = new int[m.length];
                if (!HintFinder.solveLine(m, board.clues(axis, line), out, null, null)) continue;
                for (int p = 0; p < m.length; p++) {
                    if (Integer.bitCount(out[p]) == 1) counts[board.index(axis, line, p)] = 1;
                }
            }
        }
        for (int c : counts) known += c;
        int coverage = known * 100 / area;
        // runs per thousand cells
        int runs = 0;
        int ones = 0;
        for (int a = 0; a < 2; a++) {
            for (ClueLine line : grid.clueSets[a].lines) {
                runs += line.clues.length;
                for (int k = 0; k + 2 < line.clues.length; k++) {
                    if (line.clues[k].length == 1 && line.clues[k + 1].length == 1 && line.clues[k + 2].length == 1) ones++;
                }
            }
        }
        int dim = (int) (Math.sqrt(area) + 0.5);
        int runLimit = dim <= 5 ? 1000 : dim <= 15 ? 700 : dim <= 20 ? 550 : dim <= 30 ? 470 : dim <= 40 ? 350 : dim <= 50 ? 300 : 280;
        boolean mosaic = runs * 1000 / 2 / area > runLimit;
        boolean much = coverage >= 65;
        boolean some = !much && coverage >= 25;
        if (mosaic) code = 12;
        else if (much) code = 11;
        else if (symmetric) code = 9;
        else if (some) code = 10;
        else if (!margins && w % 5 == 0 && h % 5 == 0) code = 8;
        if (info != null) {
            info.kind = code;
            info.coverage = coverage;
            info.hasDetails = w >= 30 && h >= 30 && coverage >= 80;
            info.tooMany = w >= 30 && h >= 30 && ones * 1000 / area > (grid.colored ? 420 : 440);
        }
        return code;
    }
}
