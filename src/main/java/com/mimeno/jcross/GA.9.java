/*
 * Analyses every row and column of a clue-based picture-cross grid (gameState2), works out which
 * clue numbers are provably placed on which filled runs, flags lines whose filling contradicts
 * their clues, and can cross out cells and clue numbers as a result. solveLines is the single
 * entry point. It snapshots cell states, then for each line builds an ItemArray that links
 * CellItem objects (one per clue) with CellInfo objects (one per filled span) in both directions.
 * A cross-out pass follows, and both steps repeat while that pass changes cells. Once the board is
 * stable it compares cells against the snapshot to queue transitions, then calls updateCellFlags,
 * clearMarks, updateDoneMarks and boardView.refreshHandles. Option fields such as crossOutNumbers
 * and autoCheck5 decide which of these stages run.
 */
package com.mimeno.jcross;
import android.view.View;

import java.util.ArrayList;
import unnamed.ActionTask;
import unnamed.BaseActivity;
import unnamed.BoardAnimator;
import unnamed.CardState;
import unnamed.Cell;
import unnamed.CellInfo;
import unnamed.CellItem;
import unnamed.CellPosition;
import unnamed.CellSlot;
import unnamed.Grid;
import unnamed.GridLine;
import unnamed.HintStrategy;
import unnamed.ItemArray;
import unnamed.MathUtil2;
import unnamed.Span;

/**
 * Activity state read directly by solveLines: the grid being analysed, the option flags steering
 * it, and the view it refreshes.
 */
public class GA extends BaseActivity {
    public static final int[] hintDelays = {310, 110, 120};
    /**
     * Only bit 4 of its flags is read here; with isReadOnly set, that bit makes solveLines return
     * without touching anything.
     */
    public HintStrategy gameState3;
    public Toolbar bottomToolbar2, leftToolbar2;
    public Toolbar bottomToolbar3, bottomToolbar5;
    public ToolbarItem colorItemFour, colorItemThree;
    public ToolbarItem clearItem4;
    public ToolbarItem menuItem2, fontItem;
    public ToolbarItem pencilItem;
    public boolean hintsEnabled;
    public long startTime;
    public boolean isReadOnly;
    public BoardAnimator boardView;
    public float zoomLevel;
    /**
     * While true, solveLines returns at once.
     */
    public boolean animating;
    /**
     * Enables the second-pass step that crosses the cells touching full-length spans.
     */
    public boolean autoCheck5;
    public boolean autoFill2;
    /**
     * Cross-out options read by solveLines. crossOutCompleteLine crosses every open cell of a
     * finished line, crossOutNumbers turns solved clue marks to 0, crossOutNumsAmbiguous also
     * treats inner clues of equal runs as fixed, and crossOutOnlyIfNum requires clue marks to be 0
     * before crossing. autoCrossReady is set when checkOnly meets a solved clue.
     */
    public boolean autoCrossReady, crossOutCompleteLine, crossOutNumbers, crossOutNumsAmbiguous, crossOutOnlyIfNum;
    /**
     * Like crossOutNumbers, either of these lets the clearMarks argument reset the clue marks;
     * checkOnly records solved clues in autoCrossReady instead of changing the marks.
     */
    public boolean checkPending, checkOnly;
    public final CellSlot[] colorLayers;
    public boolean colorMode;
    /**
     * Grid analysed by solveLines: it supplies the lines, cells, spans and the fitClue and
     * crossOutRange helpers.
     */
    public final Grid gameState2;
    public int gameMode;
    public boolean editMode;
    public int currentMode;
    public boolean dirty;
    public View overlay;
    public int lastSelectedIndex;
    public boolean finished;
    public float animStart, animOffset;
    /**
     * solveLines removes any pending callbacks of this task from the handler before it changes
     * cells.
     */
    public final ActionTask autoSaveTask;
    public final int[] cellBuffer;

    /**
     * lastSelectedIndex starts at -1 and startTime at 0; the grid and the two colour slots exist
     * from construction on, since solveLines reads gameState2 without a null check.
     */
    public GA() {
        cellBuffer = new int[8];
        colorLayers = new CellSlot[]{new CellSlot(), new CellSlot()};
        lastSelectedIndex = -1;
        gameState2 = new Grid();
        finished = false;
        autoSaveTask = new ActionTask(this, 0);
        startTime = 0L;
    }

    /**
     * clearMarks lets clue marks be recomputed when crossOutNumbers, checkPending or checkOnly is
     * on, and updateCards allows cell cross-outs when crossOutCompleteLine or autoCheck5 is on.
     * animate drives mark and cell transitions. useCheckOnly and applyHints are passed on to
     * updateCellFlags, and useCheckOnly also to clearMarks.
     */
    public final void solveLines(boolean clearMarks, boolean updateCards, boolean animate, boolean useCheckOnly, boolean applyHints) {
        // Nothing is analysed, changed or refreshed while editing or while an animation runs.
        if (editMode || animating) return;
        if (isReadOnly && (gameState3.flags & 4) != 0) return;
        // resetMarks can turn true later: after a cross-out pass changes cells, the next round
        // resets marks if any of these flags is on.
        boolean resetMarks = (crossOutNumbers || checkPending || checkOnly) ? clearMarks : false;
        final boolean applyBoxes = (crossOutCompleteLine || autoCheck5) ? updateCards : false;
        final Grid g = gameState2;

        // The pendingState snapshot is taken once, before all rounds, so the final comparison sees
        // the net effect of every pass. Held cells in state 0 are set back to -1 first, which
        // makes them open again for the cross-out steps.
        if (applyBoxes) {
            getHandler().removeCallbacks(autoSaveTask);

            for (CardState elem : g.cells) {
                byte state = elem.currentState;
                elem.pendingState = state;
                if (elem.isHolding && state == 0)
                    elem.setState(-1, false, false);
            }
        }
        // Each round analyses both orientations and then runs the cross-out pass. It repeats only
        // when that pass reports a change, because newly crossed cells can narrow clue placements.
        while (true) {
            for (int horz = 0; horz < 2; horz++) {
                GridLine[] lineArr = g.lines;
                GridLine line = lineArr[horz];
                for (int i = 0; i < line.count; i++) {
                    Cell cell = line.entries[i];
                    int hintCount = cell.clues.length;

                    // For horz 0 a line runs over g.height cells and for horz 1 over g.width
                    // cells.
                    int lbSize = horz == 0 ? g.height : g.width;
                    if (resetMarks) {
                        for (int i2 = 0; i2 < hintCount; i2++) {
                            // Clue marks are stored row by row with line.count per row, and a
                            // line's clues fill the last rows of line.depth. With depth 4, count
                            // 10, two clues and i 3, the marks are at 23 and 33.
                            line.marks[(line.depth + i2 - hintCount) * line.count + i].firstState = -1;
                        }
                    }

                    cell.complete = false;
                    ItemArray lb;

                    // A line without clues is complete by definition; the error check below only
                    // looks for filled cells in it.
                    if (hintCount == 0) {
                        cell.complete = true;
                        lb = null;
                    } else {
                        // Spans are the runs of filled cells in the line. Clues and spans are then
                        // linked as candidates, and assign fixes a clue on one span.
                        Span[] boxes = g.getSpans(horz, i);
                        CellItem[] items = new CellItem[hintCount];
                        int numBoxes = boxes.length;
                        CellInfo[] infos = new CellInfo[numBoxes];
                        lb = new ItemArray();
                        lb.items = items;
                        lb.spans = infos;

                        for (int ui = 0; ui < hintCount; ++ui) {
                            CellPosition hint = cell.clues[ui];
                            CellItem item = new CellItem();
                            item.spans = new ArrayList<>();
                            item.index = ui;
                            item.clue = hint;
                            items[ui] = item;
                        }
                        for (int ui = 0; ui < boxes.length; ++ui) {
                            Span box = boxes[ui];
                            CellInfo info = new CellInfo();
                            info.items = new ArrayList<>();
                            info.index = ui;
                            info.span = box;
                            infos[ui] = info;
                        }
                        // When the spans already match the clues, clue k pairs with span k and
                        // every clue mark is set solved.
                        if (cell.matches(boxes)) {
                            cell.complete = true;

                            for (int ui = 0; ui < hintCount; ui++) {
                                if (resetMarks) {
                                    line.marks[(line.depth + ui - hintCount) * line.count + i].firstState = 1;
                                }
                                items[ui].assign(infos[ui]);
                            }
                        } else {
                            // leftmost placement of each clue, scanning from the start
                            int x = -1;
                            for (int ui = 0; ui < hintCount; ++ui) {
                                CellItem item = items[ui];
                                int start;
                                // The scan moves to the first filled cell after the previous
                                // clue's end, but never past lbSize minus the clue length; fitClue
                                // then searches forward from there. A negative result stores
                                // leftEnd -1, which no span end can satisfy, so that clue gets no
                                // links.
                                for (start = x + 1; start < lbSize - item.clue.length
                                        && g.getCell(horz, i, start).currentState < 1; start++) {
                                    // skip cells that are not filled
                                }
                                int fx = g.fitClue(horz, i, lbSize, item, start, 1);
                                if (fx < 0) x = -1;
                                else x = fx + item.clue.length - 1;
                                item.leftEnd = x;
                            }
                            if (hintCount > 1) {
                                // Later clues bound earlier ones: clue ui must end before the next
                                // clue's latest start, with one more gap cell when both have the
                                // same colour. For example, a next leftEnd of 9 and length 3 gives
                                // limit 6, or 5 for equal colours, and the clue is refitted to
                                // start at limit - length + 1.
                                for (int ui = hintCount - 2; ui >= 0; --ui) {
                                    CellItem item = items[ui];
                                    CellItem np = items[ui + 1];
                                    CellPosition nph = np.clue;
                                    int limit = np.leftEnd - nph.length;
                                    CellPosition ua = item.clue;
                                    if (ua.color == nph.color) --limit;
                                    if (item.leftEnd > limit) {
                                        int fx = g.fitClue(horz, i, lbSize, item, limit - ua.length + 1, 1);
                                        item.leftEnd = fx < 0 ? -1 : fx + item.clue.length - 1;
                                    }
                                }
                            }
                            // rightmost placement of each clue, scanning from the end
                            int last = hintCount - 1;
                            // Mirrors the forward scan from the right. It skips unfilled cells
                            // down to the clue length, fits backwards, and stores the lowest
                            // possible start as rightStart; a result at or past lbSize stores
                            // lbSize.
                            x = lbSize;
                            for (int ui = last; ui >= 0; ui--) {
                                CellItem item = items[ui];
                                int end;
                                for (end = x - 1; end >= item.clue.length
                                        && g.getCell(horz, i, end).currentState < 1; end--) {
                                    // skip cells that are not filled
                                }
                                int fx = g.fitClue(horz, i, lbSize, item, end, -1);
                                if (fx >= lbSize) x = lbSize;
                                else x = fx - item.clue.length + 1;
                                item.rightStart = x;
                            }
                            if (hintCount > 1) {
                                // Earlier clues bound later ones the same way. A previous
                                // rightStart of 2 and length 3 give limit 5, or 6 for equal
                                // colours, and the clue is refitted to end at limit + length - 1.
                                for (int ui = 1; ui < hintCount; ++ui) {
                                    CellItem item = items[ui];
                                    CellItem np = items[ui - 1];
                                    CellPosition nph = np.clue;
                                    int limit = np.rightStart + nph.length;
                                    CellPosition ua = item.clue;
                                    if (ua.color == nph.color) ++limit;
                                    if (item.rightStart < limit) {
                                        int fx = g.fitClue(horz, i, lbSize, item, limit + ua.length - 1, -1);
                                        item.rightStart = fx >= lbSize ? lbSize : fx - item.clue.length + 1;
                                    }
                                }
                            }
                            // link every clue with the filled spans it may cover
                            for (int ui = 0; ui < hintCount; ++ui) {
                                CellItem item = items[ui];
                                // leftEnd below rightStart means the bounds from both directions
                                // have crossed, so the clues cannot fit the line as it is filled.
                                if (item.leftEnd < item.rightStart) lb.conflict = true;
                                for (int wi = 0; wi < numBoxes; ++wi) {
                                    CellInfo info = infos[wi];
                                    Span box = info.span;
                                    CellPosition ih = item.clue;
                                    // A span is a candidate for a clue when the colours agree, the
                                    // span is no longer than the clue, and it lies inside
                                    // [rightStart, leftEnd].
                                    if (box.color == ih.color && box.length <= ih.length
                                            && box.start >= item.rightStart && box.end <= item.leftEnd) {
                                        // A span shorter than its clue must be able to grow. It is
                                        // dropped unless a neighbouring cell has a negative state;
                                        // a line edge or a neighbour at 0 or above blocks that
                                        // side.
                                        if (box.length < ih.length) {
                                            boolean cond = true;
                                            if (box.start > 0) {
                                                if (g.getCell(horz, i, box.start - 1).currentState < 0)
                                                    cond = false;
                                            }
                                            int x1 = info.span.end;
                                            if (x1 < lbSize - 1) {
                                                if (g.getCell(horz, i, x1 + 1).currentState < 0)
                                                    cond = false;
                                            }
                                            if (cond) continue;
                                        }
                                        item.spans.add(info);
                                        info.items.add(item);
                                    }
                                }
                            }
                            // The scan starts over from the first span whenever a clue is fixed,
                            // because pruning links can leave other spans with a single candidate.
                            restart:
                            while (true) {
                                for (int ui = 0; ui < numBoxes; ++ui) {
                                    CellInfo info = infos[ui];
                                    ArrayList<CellItem> links = info.items;
                                    Span box = info.span;
                                    int ij = info.index;
                                    // A span that no clue can cover makes the line conflicting.
                                    if (links.isEmpty()) lb.conflict = true;
                                    if (links.size() == 1) {
                                        CellItem item = info.firstItem();
                                        boolean ha = item.match != null;
                                        int wi = item.index;

                                        // A span with exactly one candidate of its own length pins
                                        // that clue. The clue must still be unmatched, so every
                                        // restart comes from a clue that had no match yet.
                                        if (!ha && box.length == item.clue.length) {
                                            item.assign(info);
                                            // earlier clues cannot take later spans
                                            if (wi > 0) {
                                                // Clues are ordered along the line. Once clue wi
                                                // owns span ij, clues before it lose their links to
                                                // later spans and clues after it lose links to
                                                // earlier spans. The list index only advances when
                                                // nothing is removed, because remove shifts the
                                                // list.
                                                for (int vi = 0; vi < wi; ++vi) {
                                                    CellItem other = items[vi];
                                                    ArrayList<CellInfo> _links = other.spans;
                                                    if (_links.isEmpty()) continue;
                                                    for (int ui1 = 0; ui1 < _links.size(); ) {
                                                        CellInfo _i = _links.get(ui1);
                                                        if (_i.index > ij) {
                                                            other.spans.remove(_i);
                                                            _i.items.remove(other);
                                                        } else {
                                                            ++ui1;
                                                        }
                                                    }
                                                }
                                            }
                                            // later clues cannot take earlier spans
                                            if (wi < last) {
                                                while (++wi < hintCount) {
                                                    CellItem other = items[wi];
                                                    ArrayList<CellInfo> _links = other.spans;
                                                    if (_links.isEmpty()) continue;
                                                    for (int ui1 = 0; ui1 < _links.size(); ) {
                                                        CellInfo _i = _links.get(ui1);
                                                        if (_i.index < ij) {
                                                            other.spans.remove(_i);
                                                            _i.items.remove(other);
                                                        } else {
                                                            ++ui1;
                                                        }
                                                    }
                                                }
                                            }
                                            // A touching neighbour span with several candidates is
                                            // given the candidate nearest this span when its
                                            // length equals that clue's length: the span before
                                            // takes its last candidate, the span after its first.
                                            if (ij > 0) {
                                                CellInfo _i = infos[ij - 1];
                                                Span b = _i.span;
                                                ArrayList<CellItem> pi = _i.items;
                                                if (b.end == box.start - 1 && !_i.isResolved() && pi.size() > 1
                                                        && _i.span.length == ((CellItem) MathUtil2.fromEnd(1, pi)).clue.length)
                                                    ((CellItem) MathUtil2.fromEnd(1, pi)).assign(_i);
                                            }
                                            if (ij < numBoxes - 1) {
                                                CellInfo _i = infos[ij + 1];
                                                if (_i.span.start == box.end + 1 && !_i.isResolved() && _i.items.size() > 1
                                                        && _i.span.length == _i.firstItem().clue.length)
                                                    _i.firstItem().assign(_i);
                                            }
                                            // This is the only path that loops; without a new
                                            // fixed clue the scan falls through to the break
                                            // below.
                                            continue restart;
                                        }
                                    }
                                }

                                if (crossOutNumsAmbiguous) {
                                    // runs of equal clues whose inner clues share their spans with both neighbours
                                    int li = 0;

                                    // Consecutive clues of equal length and colour form runs [li,
                                    // wi). wi goes one past the last clue so that the final run is
                                    // closed as well.
                                    for (int wi = 1; wi < hintCount + 1; ++wi) {
                                        CellItem item = items[li];
                                        if (wi != hintCount) {
                                            CellPosition nh = items[wi].clue;
                                            CellPosition ih = item.clue;
                                            if (nh.length == ih.length && nh.color == ih.color) continue;
                                        }
                                        int runLength = wi - li;
                                        // Only runs of three or more have inner clues. Each inner
                                        // clue must share a span with the clue before it and with
                                        // the clue after it, while minij and maxij collect the
                                        // span indices the inner clues reach.
                                        if (runLength >= 3) {
                                            int minij = numBoxes + 1;
                                            int first = li + 1;
                                            int vi = first;
                                            int maxij = -1;
                                            int lastInRun;
                                            boolean differentBox;
                                            while (true) {
                                                lastInRun = wi - 1;
                                                if (vi >= lastInRun) {
                                                    differentBox = true;
                                                    break;
                                                }
                                                CellItem m = items[vi];
                                                boolean f = false, ph = false;
                                                for (int ui = 0; ui < m.spans.size(); ++ui) {
                                                    CellInfo _i = m.spans.get(ui);
                                                    int ui12 = _i.index;
                                                    if (minij > ui12) minij = ui12;
                                                    if (maxij < ui12) maxij = ui12;
                                                    if (items[vi - 1].spans.contains(_i)) f = true;
                                                    if (items[vi + 1].spans.contains(_i)) ph = true;
                                                }
                                                if (!f || !ph) {
                                                    differentBox = false;
                                                    break;
                                                }
                                                vi++;
                                            }
                                            if (differentBox) {
                                                // The run must cover exactly runLength - 1
                                                // consecutive spans, beginning at the first clue's
                                                // first link and ending at the last clue's last
                                                // link, and every span there must equal the clue.
                                                // For example, three clues of length 2 need two such
                                                // spans, so maxij - minij must be 1.
                                                if (runLength != maxij - minij + 2) differentBox = false;
                                                if (differentBox && (item.spans.get(0) != infos[minij]
                                                        || (CellInfo) MathUtil2.fromEnd(1, items[lastInRun].spans) != infos[maxij]))
                                                    differentBox = false;
                                                if (differentBox) {
                                                    for (; minij <= maxij; ++minij) {
                                                        Span box1 = infos[minij].span;
                                                        CellPosition bh = item.clue;
                                                        if (box1.length != bh.length || box1.color != bh.color) {
                                                            differentBox = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // Only the inner clues are marked fixed, never the
                                            // first or last of the run; fixed counts as solved for
                                            // the marks below.
                                            if (differentBox) {
                                                for (; first < lastInRun; ++first)
                                                    items[first].fixed = true;
                                            }
                                        }
                                        if (wi == hintCount) break;
                                        li = wi;
                                    }
                                }

                                if (resetMarks) {
                                    for (int ui = 0; ui < hintCount; ++ui) {
                                        CellItem item = items[ui];
                                        // Matched or fixed clues get firstState 1, and the others
                                        // keep the -1 set at the start of the line.
                                        if (item.fixed || item.match != null) {
                                            line.marks[(line.depth + ui - hintCount) * line.count + i].firstState = 1;
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // The layout stays on the cell so the cross-out pass can reuse its links
                    // without recomputing them.
                    cell.layout = lb;
                    Cell sq = lineArr[horz].entries[i];
                    sq.hasError = false;

                    // A line without clues is an error if any of its cells is filled (state 1 or
                    // more). The index check limits this to i below g.width for horz 0 and
                    // g.height for horz 1.
                    if (lb == null) {
                        if (i < (horz == 0 ? g.width : g.height)) {
                            int lbs = horz == 0 ? g.height : g.width;
                            for (int ui = 0; ui < lbs; ++ui) {
                                if (g.getCell(horz, i, ui).currentState >= 1) {
                                    sq.hasError = true;
                                    break;
                                }
                            }
                        }
                    } else if (lb.conflict) {
                        sq.hasError = true;
                    }

                    // With checkOnly, one solved clue sets autoCrossReady and stops the loop.
                    // Otherwise each mark becomes 0 for a solved clue and -1 for an open one, and
                    // only marks that differ are changed, so unchanged marks do not animate.
                    if (resetMarks && (crossOutNumbers || checkOnly) && hintCount > 0) {
                        for (int ui = 0; ui < hintCount; ++ui) {
                            CardState card = line.marks[(line.depth - hintCount + ui) * line.count + i];
                            if (checkOnly) {
                                if (card.firstState == 1) {
                                    autoCrossReady = true;
                                    break;
                                }
                                continue;
                            }
                            int state = card.firstState == 1 ? 0 : -1;
                            if (card.currentState != state)
                                card.setState(state, false, animate);
                        }
                    }
                }
            }

            boolean anyChanges;
            // The second pass crosses cells with setState(0, true, false); any change triggers
            // another full round.
            if (applyBoxes) {
                anyChanges = false;

                for (int horz = 0; horz < 2; horz++) {
                    GridLine line = g.lines[horz];
                    for (int i = 0; i < line.count; i++) {
                        GridLine[] lineArr = g.lines;
                        GridLine line1 = lineArr[horz];

                        Cell cell = line1.entries[i];
                        int hintCount = cell.clues.length;
                        boolean changed = false;
                        lineCheck:
                        {
                            // A line counts as finished when it has no clues, or, with
                            // crossOutOnlyIfNum, when every clue mark is 0 and the spans match;
                            // otherwise the complete flag from the analysis decides.
                            if (crossOutCompleteLine) {
                                boolean checked;
                                if (hintCount == 0)
                                    checked = true;
                                else if (crossOutOnlyIfNum) {
                                    int zeroCount = 0;

                                    for (int ui = 0; ui < hintCount; ++ui)
                                        if (line1.marks[(line1.depth - hintCount + ui) * line1.count + i].currentState == 0)
                                            ++zeroCount;

                                    checked = zeroCount == hintCount ? cell.matches(g.getSpans(horz, i)) : false;
                                } else checked = cell.complete;

                                if (checked) {
                                    // A finished line that has an error is left alone and also
                                    // skips the full-length span step.
                                    if (lineArr[horz].entries[i].hasError) break lineCheck;
                                    int lbs = horz == 0 ? g.height : g.width;

                                    // All negative cells of the finished line become 0, and
                                    // nothing more is done for that line.
                                    for (int ui = 0; ui < lbs; ++ui) {
                                        CardState card = g.getCell(horz, i, ui);
                                        if (card.currentState <= -1) {
                                            card.setState(0, true, false);
                                            changed = true;
                                        }
                                    }
                                    break lineCheck;
                                }
                            }

                            // The span step needs autoCheck5, at least one clue, and a layout with
                            // at least one span.
                            if (!autoCheck5 || hintCount <= 0) break lineCheck;

                            ItemArray lb = cell.layout;
                            boolean applyNum = crossOutCompleteLine, applyNumEx = crossOutOnlyIfNum;

                            if (lb == null) break lineCheck;
                            CellInfo[] boxes = (CellInfo[]) lb.spans;
                            if (boxes.length == 0) break lineCheck;
                            int lbs = horz == 0 ? g.height : g.width;
                            GridLine line2 = lineArr[horz];
                            int hs = line2.entries[i].clues.length;

                            boxLoop:
                            for (CellInfo elem : boxes) {
                                ArrayList<CellItem> items = elem.items;
                                Span box = elem.span;
                                if (items.isEmpty()) continue;

                                // only spans whose every candidate clue has the span's length
                                for (CellItem elem1 : items) {
                                    if (elem1.clue.length != box.length) continue boxLoop;
                                }
                                // With crossOutOnlyIfNum the span must also be resolved to one
                                // clue whose mark is already 0.
                                if (applyNumEx) {
                                    if (!elem.isResolved()) continue;
                                    CellItem item = elem.firstItem();
                                    if (line2.marks[(line2.depth - hs + item.index) * line2.count + i].currentState != 0)
                                        continue;
                                }
                                int x = box.start;
                                int xj = box.end;

                                leftSide:
                                if (x > 0) {
                                    // In coloured puzzles a clue of another colour may touch the
                                    // span without a gap. The left cell is crossed only if that
                                    // previous clue has one link holding only it and that link's
                                    // start plus the clue length stays below x. For example, x 6
                                    // with start 2 and length 3 gives 5, so cell 5 is crossed;
                                    // length 4 gives 6 and the side is skipped.
                                    if (g.colored) {
                                        for (CellItem elem1 : items) {
                                            int xi = elem1.index;
                                            if (xi > 0) {
                                                CellItem wh = ((CellItem[]) lb.items)[xi - 1];
                                                ArrayList<CellInfo> links = wh.spans;
                                                if (wh.clue.color != elem1.clue.color) {
                                                    if (links.size() != 1) break leftSide;
                                                    CellInfo only = links.get(0);
                                                    if (only.items.size() != 1) break leftSide;
                                                    only.firstItem();
                                                    if (links.get(0).span.start + wh.clue.length >= x) break leftSide;
                                                }
                                            }
                                        }
                                    }
                                    CardState card = g.getCell(horz, i, x - 1);
                                    if (card.currentState <= -1) {
                                        card.setState(0, true, false);
                                        changed = true;
                                    }
                                    // With crossOutCompleteLine and a resolved span, cells are
                                    // crossed from the previous clue's span end + 1, or from 0 for
                                    // the first clue, up to x - 2. For example, a previous span
                                    // ending at 3 and x 9 cross cells 4 to 7. An unmatched
                                    // previous clue, or under crossOutOnlyIfNum a previous mark
                                    // not at 0, crosses nothing.
                                    if (applyNum && elem.isResolved()) {
                                        int x1 = elem.firstItem().index;
                                        int from;
                                        if (x1 == 0)
                                            from = 0;
                                        else {
                                            CellItem hk = ((CellItem[]) lb.items)[x1 - 1];
                                            if (hk.match != null && (!applyNumEx
                                                    || line2.marks[(line2.depth - hs + hk.index) * line2.count + i].currentState == 0))
                                                from = hk.spans.get(0).span.end + 1;
                                            else
                                                from = -1;
                                        }
                                        if (from >= 0)
                                            changed |= g.crossOutRange(horz, i, from, x - 2);
                                    }
                                }

                                // A span reaching the last cell has no right neighbour to cross.
                                int limit = lbs - 1;
                                if (xj >= limit) continue;
                                // Mirror of the left check: the next clue of another colour must
                                // be pinned to one span whose end minus the clue length lies above
                                // xj, otherwise the whole span is skipped.
                                if (g.colored) {
                                    for (CellItem item : items) {
                                        int xi = item.index;
                                        CellItem[] all = (CellItem[]) lb.items;
                                        if (xi < all.length - 1) {
                                            CellItem hk = all[xi + 1];
                                            ArrayList<CellInfo> links = hk.spans;
                                            if (hk.clue.color != item.clue.color) {
                                                if (links.size() != 1) continue boxLoop;
                                                CellInfo only = links.get(0);
                                                if (only.items.size() != 1) continue boxLoop;
                                                only.firstItem();
                                                if (links.get(0).span.end - hk.clue.length <= xj) continue boxLoop;
                                            }
                                        }
                                    }
                                }
                                CardState card = g.getCell(horz, i, xj + 1);
                                if (card.currentState <= -1) {
                                    card.setState(0, true, false);
                                    changed = true;
                                }
                                // Only the span of the last clue crosses everything from xj + 2 to
                                // the end of the line.
                                if (applyNum && elem.isResolved() && elem.firstItem().index == ((CellItem[]) lb.items).length - 1)
                                    changed |= g.crossOutRange(horz, i, xj + 2, limit);
                            }
                        }
                        anyChanges |= changed;
                    }
                }
            } else anyChanges = false;

            // No cross-out changed anything in this round, so the board has settled.
            if (!anyChanges) {
                boolean cardsChanged = false;
                if (applyBoxes) {
                    // Cells that differ from the snapshot get a transition from their old state
                    // with a 0.3 delay when animation is allowed. Any difference counts as a
                    // change for the refresh below.
                    for (CardState elem : g.cells) {
                        byte currentState = elem.currentState;
                        byte pendingState = elem.pendingState;
                        if (currentState != pendingState) {
                            if (animate && CardState.animationsEnabled) {
                                elem.previousState = pendingState;
                                elem.updateMode = 2;
                                CardState.changePending = true;
                                elem.transitionDelay = 0.3f;
                            }
                            cardsChanged = true;
                        }
                    }
                }

                // These follow-up updates run once, after settling. refreshHandles is skipped only
                // when the game is finished and nothing changed.
                boolean markChanges = updateCellFlags(useCheckOnly, applyHints);
                if (colorMode) markChanges |= clearMarks(useCheckOnly);
                if (crossOutNumbers && resetMarks) updateDoneMarks(true);
                if (!finished || cardsChanged || markChanges) boardView.refreshHandles();
                return;
            }

            // Cells changed, so the next round recomputes marks if any mark option is on, even
            // when clearMarks was false.
            if (crossOutNumbers || checkPending || checkOnly) resetMarks = true;
        }
    }
}
