/*
 * Runs a grid puzzle screen whose lines carry clues made of colored blocks, each block holding a
 * color value and a maximum run length. fillAutoMarks scans every column and row against its clue
 * and paints the cells that a leftmost packing of the blocks forces. revealLine sets a whole line
 * to its solution with staggered particles, and both methods push changed cells to the shared
 * BoardAnimator. State lives in public fields, chiefly grid, board, the two colorLayers and
 * counters such as changeCount and boardSize. loadState restores that state from a binary stream
 * and must run after grid has its final size and colors, since it rejects saves that don't match
 * them. The rest drives the UI: the palette color picker, the mini status bar with its time and
 * battery receivers, showing and hiding the toolbars, and the progress text.
 */
package com.mimeno.jcross;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.mimeno.views.LinearLayoutSwipe;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;
import net.margaritov.preference.colorpicker.ColorPickerDialog;
import unnamed.ActionClickListener;
import unnamed.ActionClickListener4;
import unnamed.ActionClickListener5;
import unnamed.ActionTask;
import unnamed.BackgroundToggleListener;
import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.BoardAnimator;
import unnamed.CardState;
import unnamed.Cell;
import unnamed.CellPosition;
import unnamed.CellSlot;
import unnamed.CommonUtils;
import unnamed.DispatchRunnable;
import unnamed.GameClickListener;
import unnamed.Grid;
import unnamed.GridLine;
import unnamed.HintDismissListener;
import unnamed.PaletteColorSlot;
import unnamed.PaperColorChangeListener;
import unnamed.StatusReceiver;

/**
 * Most fields are public mutable state that the methods below read and write; loadState restores
 * many of them from a saved stream.
 */
public class GA extends BaseActivity {
    public boolean paused;
    public boolean autoFill;
    public float dragTargetX;
    public ToolbarItem hintItem;
    public boolean loadInProgress;
    public int panelMode;
    public ToolbarItem redoItem;
    public boolean solvedShown;
    public boolean dirty;
    public float dragTargetY;
    /**
     * Holds the shown state last applied by setToolbarsVisible; a call asking for the state
     * already held returns early.
     */
    public boolean busy;
    public BoardAnimator board;
    public boolean autoCheck;
    public boolean isMuted;
    public ToolbarItem markItem;
    public LinearLayoutSwipe swipeLayout;
    /**
     * Restored by loadState and forced to 1 when the grid has no colors.
     */
    public int activeToolIndex;
    public boolean colorMode;
    public ToolbarItem fillItem;
    public boolean hasHeader;
    public ToolbarItem undoItem;
    public ToolbarItem activeItem;
    public TextView progressText;
    public int fontSize;
    public boolean finishing;
    public boolean autoHide;
    public boolean hasRightBar;
    public boolean busy2;
    /**
     * Non-null only while registered for TIME_TICK by updateStatusBar; it is set back to null on
     * unregister or when registration throws.
     */
    public StatusReceiver timeReceiver;
    /**
     * Palette slots searched by findPalette; may be null.
     */
    public ArrayList candidateList;
    public Toolbar leftToolbar;
    /**
     * Non-null only while registered for BATTERY_CHANGED, with the same lifecycle as timeReceiver.
     */
    public StatusReceiver batteryReceiver;
    public BaseGame game;
    public boolean restoring;
    public Toolbar leftToolbar2;
    public boolean helpShown;
    public Toolbar centerToolbar;
    public boolean zoomLocked;
    public boolean editMode;
    public boolean saved;
    public ToolbarItem crossItem;
    /**
     * cursorX and cursorY are restored together from one packed int, 16 bits each.
     */
    public int cursorX;
    public Toolbar bottomToolbar;
    public int cursorY;
    /**
     * Incremented once for each unknown cell that fillAutoMarks colors; restored from the high 16
     * bits of a packed counter.
     */
    public int changeCount;
    /**
     * Counts revealed cells with a non-empty solution in revealLine; restored from the low 16 bits
     * of the same packed counter.
     */
    public int boardSize;
    public Toolbar bottomToolbar2;
    public ToolbarItem menuItem;
    public float touchStartX;
    public float touchStartY;
    public float minScale;
    public ToolbarItem zoomItem;
    public int checksum;
    /**
     * Restored from flag bits 24 to 28, so it ranges from 0 to 31.
     */
    public int colorModeStart;
    public boolean touchActive;
    public ToolbarItem colorItem;
    public long lastSaveTime;
    public float maxScale;
    public boolean colorBlindMode;
    public float scrollX;
    /**
     * fillAutoMarks sets bit 0x20000 on every run that is not a dry run.
     */
    public int flagBits;
    public boolean boardLocked2;
    public float scrollY;
    public boolean cellsMarked;
    public boolean bonusDisabled;
    /**
     * Set by loadState to one of eight fixed values chosen by flag bits 0x400, 0x800 and 0x2000.
     */
    public int hintMode;
    public float panelOffset;
    public View anchorView;
    public boolean compactLayout;
    public boolean isReadOnly;
    public float density;
    public boolean animating;
    public final Grid grid = new Grid();
    public int toolMode = 1;
    public long elapsedTime = 0L;
    /**
     * Restored through clampZoom rather than taken raw from the save.
     */
    public float scale = 1.0F;
    public final TreeMap toolbarsById = new TreeMap<>();
    public final ToolbarItem[] toolbarItems = new ToolbarItem[8];
    /**
     * Always two layers; loadState fills index 0 from flag bits 0x1 and 0x10000 and index 1 from
     * bits 0x2 and 0x40000.
     */
    public final CellSlot[] colorLayers = {new CellSlot(), new CellSlot()};
    /**
     * Toggled after each real reveal in revealLine, so successive reveals sweep in alternating
     * directions.
     */
    public boolean reverseOrder = false;

    /**
     * Returns how many lines received at least one mark. With dryRun it counts the same lines
     * without touching cells, board or changeCount. It returns 0 while animating or with pending
     * changes, on grids under 8 in both sides, and for the profile whose id is color_intro.
     */
    public final int fillAutoMarks(boolean dryRun) {
        if (!animating && !hasPendingChanges()) {
            Grid grid = this.grid;
            // Only grids smaller than 8 in both dimensions are skipped; a 5 by 10 grid still
            // qualifies because its height is 10.
            if ((grid.width >= 8 || grid.height >= 8)
                    && (game.getProfile() == null || !CommonUtils.equalsOrBothEmpty(game.getProfile().id, "color_intro"))) {
                if (!dryRun) {
                    flagBits |= 0x20000;
                }
                System.currentTimeMillis();
                int changedLines = 0;
                // Axis 0 walks columns, whose length is the grid height, and passes (index, pos)
                // to setPendingPoint as (x, y); axis 1 walks rows with the two coordinates
                // swapped.
                for (int axis = 0; axis < 2; axis++) {
                    GridLine gridLine = grid.lines[axis];
                    boolean columns = axis == 0;
                    int length;
                    if (columns) {
                        length = grid.height;
                    } else {
                        length = grid.width;
                    }
                    for (int index = 0; index < gridLine.cells.length; index++) {
                        Cell clue = gridLine.cells[index];
                        boolean changed;
                        // The greedy scan runs only when the line has blocks and its current cells
                        // don't yet satisfy the clue; otherwise the else branch clears leftover
                        // unknowns.
                        if (clue.positions.length != 0 && !clue.matches(grid.sliceAt(axis, index))) {
                            changed = false;
                            int pass = 0;
                            // Pass 0 only checks that the clue can be laid out, pass 1 writes the marks
                            passes:
                            while (pass < 2) {
                                // Both passes run the same scan, so pass 1 writes marks only after
                                // pass 0 has shown that the whole line fits; a failed pass 0
                                // leaves the line untouched.
                                boolean apply = pass == 1;
                                boolean canStartBlock = true;
                                // run counts cells in the current block and block indexes
                                // clue.positions, starting at -1 before the first block.
                                // canStartBlock is false just after a block whose successor has
                                // the same color, and gapMarked records that the previous cell was
                                // forced empty.
                                int run = 0;
                                int pos = 0;
                                boolean gapMarked = false;
                                int block = -1;
                                while (true) {
                                    scan:
                                    {
                                        // pos runs one step past the end. That extra position has
                                        // no cell and reads as empty (0), which closes a trailing
                                        // block.
                                        if (pos <= length) {
                                            CardState cell = pos < length ? grid.cellAt(axis, index, pos) : null;
                                            byte value;
                                            if (cell != null) {
                                                value = cell.state;
                                            } else {
                                                value = 0;
                                            }
                                            // States of -2 and below count as unknown (-1), the
                                            // same as an unmarked cell.
                                            if (value <= -2) {
                                                value = -1;
                                            }
                                            if (run > 0) {
                                                CellPosition[] blocks;
                                                blockEnd:
                                                {
                                                    // Inside a block, a cell extends it if it has the
                                                    // block's color, or if it is unknown while the block
                                                    // is still shorter than maxRun; any other cell ends
                                                    // the block.
                                                    if (value != -1) {
                                                        blocks = clue.positions;
                                                        if (value != blocks[block].value) {
                                                            break blockEnd;
                                                        }
                                                    }
                                                    if (value == -1) {
                                                        blocks = clue.positions;
                                                        if (run == blocks[block].maxRun) {
                                                            break blockEnd;
                                                        }
                                                    }
                                                    // The current block goes on
                                                    run++;
                                                    CellPosition current = clue.positions[block];
                                                    // A colored cell arriving after the block is already
                                                    // full overflows it, so the layout fails.
                                                    if (run > current.maxRun) {
                                                        break scan;
                                                    }
                                                    // Only unknown cells get painted; cells that already
                                                    // hold the color are left as they are.
                                                    if (apply && cell != null && value == -1) {
                                                        if (!dryRun) {
                                                            cell.setTarget(current.value);
                                                            BoardAnimator board = this.board;
                                                            if (columns) {
                                                                board.setPendingPoint(index, pos, true, true);
                                                            } else {
                                                                board.setPendingPoint(pos, index, true, true);
                                                            }
                                                            changeCount++;
                                                        }
                                                        changed = true;
                                                    }
                                                    pos++;
                                                    continue;
                                                }
                                                // The current block ends here
                                                CellPosition current = blocks[block];
                                                // A block that ends short of maxRun can't match its
                                                // clue, so the scan fails.
                                                if (run < current.maxRun) {
                                                    break scan;
                                                }
                                                int next = block + 1;
                                                // Neighboring blocks of the same color need an empty
                                                // cell between them, so the next cell may not start
                                                // a block; blocks of different colors may touch.
                                                canStartBlock = !(next < blocks.length && current.value == blocks[next].value);
                                                run = 0;
                                                gapMarked = false;
                                            }
                                            // Outside a block an empty cell just advances, but
                                            // right after a forced gap it drops out of the chain
                                            // and stops the scan.
                                            if (value == 0) {
                                                if (!gapMarked) {
                                                    canStartBlock = true;
                                                    pos++;
                                                    continue;
                                                }
                                            } else if (canStartBlock) {
                                                // An unknown cell is always taken as the start of
                                                // the next block. The scan therefore succeeds only
                                                // when this leftmost packing uses every block and
                                                // ends exactly at the line end.
                                                block++;
                                                CellPosition[] blocks = clue.positions;
                                                if (block < blocks.length && (value == -1 || value == blocks[block].value)) {
                                                    if (apply && cell != null && value == -1) {
                                                        if (!dryRun) {
                                                            cell.setTarget(blocks[block].value);
                                                            BoardAnimator board = this.board;
                                                            if (columns) {
                                                                board.setPendingPoint(index, pos, true, true);
                                                            } else {
                                                                board.setPendingPoint(pos, index, true, true);
                                                            }
                                                            changeCount++;
                                                        }
                                                        changed = true;
                                                    }
                                                    run = 1;
                                                    pos++;
                                                    continue;
                                                }
                                            } else if (value == -1) {
                                                // A block of the same color follows, so this cell must stay empty
                                                if (apply && cell != null) {
                                                    // Gap marks set the cell to empty but, unlike color
                                                    // marks, don't add to changeCount.
                                                    if (!dryRun) {
                                                        cell.setTarget(0);
                                                        BoardAnimator board = this.board;
                                                        if (columns) {
                                                            board.setPendingPoint(index, pos, true, true);
                                                        } else {
                                                            board.setPendingPoint(pos, index, true, true);
                                                        }
                                                    }
                                                    changed = true;
                                                }
                                                gapMarked = true;
                                                canStartBlock = true;
                                                pos++;
                                                continue;
                                            }
                                        }
                                    }
                                    // Success needs the scan to step past the sentinel with the
                                    // last block in use. Example: clue [2] on cells unknown,
                                    // unknown, empty. Block 0 covers positions 0 and 1, the empty
                                    // cell and the sentinel advance, and pos reaches 4 > 3 with
                                    // block 0 last, so pass 1 paints both unknowns. On three
                                    // unknowns the third would open block 1, which doesn't exist,
                                    // so nothing is written.
                                    if (pos > length && block == clue.positions.length - 1) {
                                        pass++;
                                        break;
                                    }
                                    // Any other exit is a contradiction or an incomplete layout,
                                    // so the line is abandoned with changed still false.
                                    break passes;
                                }
                            }
                        } else {
                            // The line is solved: every unknown cell is empty
                            changed = false;
                            for (int pos = 0; pos < length; pos++) {
                                CardState cell = grid.cellAt(axis, index, pos);
                                // Unknown cells, and cells that isBelowThreshold reports, become
                                // empty.
                                if (cell.state == -1 || cell.isBelowThreshold()) {
                                    if (!dryRun) {
                                        cell.setTarget(0);
                                        BoardAnimator board = this.board;
                                        if (columns) {
                                            board.setPendingPoint(index, pos, true, true);
                                        } else {
                                            board.setPendingPoint(pos, index, true, true);
                                        }
                                    }
                                    changed = true;
                                }
                            }
                        }
                        // changedLines counts lines, not cells, so a line with five new marks adds
                        // one.
                        if (changed) {
                            changedLines++;
                        }
                    }
                }
                System.currentTimeMillis();
                return changedLines;
            }
        }
        return 0;
    }

    /**
     * With checkOnly, reports whether the line still has an unknown or below-threshold cell,
     * changing nothing; in color mode a line whose state is done returns true without a scan.
     * Otherwise it sets every wrong or unknown cell to its solution with staggered animation,
     * scrolls the board to the line and returns whether any cell changed.
     */
    public final boolean revealLine(int axis, int index, boolean checkOnly) {
        Grid grid = this.grid;
        // An axis 0 line spans all rows (a column) and an axis 1 line spans all columns.
        int count = axis == 0 ? grid.rowCount() : grid.columnCount();
        if (!checkOnly || !colorMode || !grid.getAxis(axis).getLineState(grid, axis, index).done) {
            boolean revealed = false;
            for (int step = 0; step < count; step++) {
                int pos;
                // Axis 0 normally sweeps from the last position back to the first and axis 1 from
                // the first forward; reverseOrder swaps both directions.
                if (reverseOrder ^ axis == 0) {
                    pos = count - step - 1;
                } else {
                    pos = step;
                }
                CardState[] cells = grid.cells;
                int cellIndex;
                // Unflipped, cells are stored row by row: with width 5, axis 0 index 2 pos 3 maps
                // to cell 5*3+2 = 17. When flipped, the row is measured down from lastRow instead.
                if (grid.flipped) {
                    int lastRow = grid.height - 1;
                    if (axis != 1) {
                        cellIndex = (lastRow - index) * grid.width + pos;
                    } else {
                        cellIndex = (lastRow - pos) * grid.width + index;
                    }
                } else {
                    if (axis != 0) {
                        cellIndex = grid.width * index + pos;
                    } else {
                        cellIndex = grid.width * pos + index;
                    }
                }
                CardState card = cells[cellIndex];
                if (checkOnly) {
                    if (card.state == -1 || card.isBelowThreshold()) {
                        // The first unresolved cell answers the check; if the loop finds none, the
                        // method returns revealed, which is still false.
                        return true;
                    }
                } else {
                    float total = count;
                    // Each cell starts step*min later, and min is capped so the whole sweep lasts
                    // at most 0.3. With 10 cells min is 0.03 and the last cell starts at 0.27;
                    // with 2 cells min is 0.1.
                    float min = Math.min(0.1F, 0.3F / total);
                    float duration = total * min;
                    // Cells that already equal their solution are left alone but still get
                    // particles.
                    if (card.state == -1 || card.isBelowThreshold() || card.state != card.solution) {
                        card.setWithDelay(card.solution, 0.6F);
                        if (card.solution != 0) {
                            // boardSize grows only for cells whose solution is non-empty.
                            boardSize++;
                        }
                        revealed = true;
                    }
                    int kind = axis == 0 ? 1 : 2;
                    float x = axis == 0 ? index : pos;
                    float y;
                    if (axis == 0) {
                        y = pos;
                    } else {
                        y = index;
                    }
                    addParticles(kind, x, y, step * min, duration);
                }
            }
            if (!checkOnly) {
                Rect rect;
                if (axis == 0) {
                    // The rectangle is the single column or row just revealed, in cell
                    // coordinates.
                    rect = new Rect(index, 0, index, grid.rowCount() - 1);
                } else {
                    rect = new Rect(0, index, grid.columnCount() - 1, index);
                }
                board.scrollToRect(false, rect, true, false);
                board.countTicks(600);
                reverseOrder ^= true;
            }
            return revealed;
        }
        return true;
    }

    /**
     * Does nothing for grids without colors. Index 0 of grid.colors serves as the background; any
     * other slot supplies its own color index.
     */
    public final void showColorPicker(PaletteColorSlot paletteColorSlot, boolean background) {
        Grid grid = this.grid;
        if (grid.hasColors) {
            int colorIndex;
            if (background) {
                colorIndex = 0;
            } else {
                colorIndex = paletteColorSlot.color;
            }
            int color = grid.colors[colorIndex];
            boolean editMode = this.editMode;
            ColorPickerDialog colorPickerDialog = showColorPickerDialog(color, editMode, editMode);
            if (!this.editMode) {
                // The mark toggle's label follows bit colorIndex of markedColors; for example,
                // index 3 counts as marked when bit 0x8 is set.
                if (!background && !animating) {
                    colorPickerDialog.b((grid.markedColors & 1 << colorIndex) != 0 ? R.string.unmark_color
                            : R.string.mark_color, new ActionClickListener5(this, colorIndex, 1));
                }
                if (grid.colors[colorIndex] != grid.initialColors[colorIndex]) {
                    colorPickerDialog.b(R.string.reset_color, new ActionClickListener4(this, paletteColorSlot, background, colorIndex));
                }
                int changedColors = 0;
                for (int i = 0; i < grid.colors.length; i++) {
                    if (grid.colors[i] != grid.initialColors[i]) {
                        changedColors++;
                    }
                }
                // Reset-all appears only if some color other than this one has changed. One change
                // is enough when this color is untouched, and two are needed when this color is
                // itself changed. With colors 2 and 4 changed and the dialog open for 2, the count
                // of 2 meets the threshold.
                if (changedColors >= (grid.colors[colorIndex] == grid.initialColors[colorIndex] ? 1 : 2)) {
                    colorPickerDialog.b(R.string.reset_all_colors, new GameClickListener(this, 17));
                }
            } else {
                // In edit mode a non-background color can be deleted only while more than two
                // colors exist.
                if (!background && grid.colors.length > 2) {
                    DispatchRunnable deleteAction = new DispatchRunnable(10, this, paletteColorSlot, false);
                    View deleteButton = colorPickerDialog.m.findViewById(R.id.btnDelete);
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new ActionClickListener(colorPickerDialog, 2, deleteAction));
                }
                if (!background) {
                    colorPickerDialog.b(R.string.make_background, new BackgroundToggleListener(this, paletteColorSlot, 1));
                }
            }
            colorPickerDialog.b(R.string.save_palette, new GameClickListener(this, 18));
            colorPickerDialog.b(R.string.load_palette, new GameClickListener(this, 19));
            // One listener, built with the starting color, dialog, slot and background flag,
            // receives both the chosen color and the too-close warning.
            PaperColorChangeListener changeListener = new PaperColorChangeListener(this, color, colorPickerDialog, paletteColorSlot, background);
            colorPickerDialog.l = changeListener;
            colorPickerDialog.b.setColorTooCloseListener(changeListener);
            // Read-only sessions attach a dismiss listener with code 3.
            if (isReadOnly) {
                colorPickerDialog.setOnDismissListener(new HintDismissListener(this, 3));
            }
            colorPickerDialog.show();
            if (!this.editMode) {
                UApp.app.logEvent("open_colorpicker");
            }
        }
    }

    /**
     * Shows or hides the mini status bar. Time and battery receivers are registered while it is
     * shown and unregistered when it hides, and the panel is laid out again when needed.
     */
    public final void updateStatusBar(boolean force) {
        boolean wasShown = hasRightBar;
        boolean fullscreen = BaseActivity.isFullscreen();
        // The mini bar needs fullscreen and the MINI_STATUS_BAR preference, which defaults to
        // true; multi-window mode always turns it off.
        hasRightBar = fullscreen && UApp.app.getPrefBool("MINI_STATUS_BAR", true);
        if (isInMultiWindowMode()) {
            hasRightBar = false;
        }
        // The panel is laid out again only when visibility changed, unless force is set.
        if (hasRightBar != wasShown || force) {
            updatePanelLayout(true, false, false);
        }
        if (hasRightBar) {
            updateBattery(null);
            // Each receiver is registered at most once; if registration throws, the field goes
            // back to null so a later call tries again.
            if (timeReceiver == null) {
                StatusReceiver receiver = timeReceiver = new StatusReceiver(this, 0);
                try {
                    registerReceiver(receiver, new IntentFilter("android.intent.action.TIME_TICK"));
                } catch (Exception ex) {
                    timeReceiver = null;
                }
            }
            if (batteryReceiver == null) {
                StatusReceiver receiver = batteryReceiver = new StatusReceiver(this, 1);
                try {
                    registerReceiver(receiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                } catch (Exception ex) {
                    batteryReceiver = null;
                }
            }
        } else {
            // Receivers are unregistered and cleared when the bar hides, so every successful
            // register has one matching unregister.
            if (timeReceiver != null) {
                unregisterReceiver(timeReceiver);
                timeReceiver = null;
            }
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }
        }
        // The values 0 and 8 are View.VISIBLE and View.GONE.
        int visibility = 0;
        if (!hasRightBar) {
            visibility = 8;
        }
        anchorView.setVisibility(visibility);
    }

    /**
     * Searches candidateList in order for the first slot whose color equals index; returns null
     * when the list is null, empty or has no match.
     */
    public final PaletteColorSlot findPalette(int index) {
        ArrayList list = candidateList;
        if (list != null && !list.isEmpty()) {
            ArrayList slots = candidateList;
            int size = slots.size();
            for (int i = 0; i < size; i++) {
                PaletteColorSlot slot = (PaletteColorSlot) slots.get(i);
                if (slot.color == index) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Shows or hides leftToolbar and leftToolbar2, flipping them when animations are enabled, and
     * records the result in busy.
     */
    public final void setToolbarsVisible(View view, boolean show) {
        // Ignored in edit mode, when hiding while autoHide is on, when showing during animation,
        // or when busy already equals show.
        if (editMode || !show && autoHide || show && animating || show == busy) {
            return;
        }
        int visibility = 0;
        if (show) {
            ToolbarItem draggedItem;
            // Only a ToolbarItem that has an origItem counts as dragged; any other view clears the
            // drag.
            if (!(view instanceof ToolbarItem) || (draggedItem = (ToolbarItem) view).origItem == null) {
                draggedItem = null;
            }
            Toolbar leftToolbar = this.leftToolbar;
            // The side toolbars are rebuilt only when a drag starts, ends or changes.
            if (leftToolbar.draggedItem != null || draggedItem != null) {
                leftToolbar.draggedItem = draggedItem;
                updateSideToolbars(false);
            }
            setTopBarShown(false, true);
            ToolbarItem activeItem = this.activeItem;
            // Showing stops the undo button's blinking and clears activeItem.
            if (activeItem == undoItem) {
                activeItem.setBlinking(false, false);
                this.activeItem = null;
            }
            refreshModeButtons();
        }
        if (CardState.animationsEnabled) {
            animateFlip(leftToolbar, show);
            // leftToolbar2 animates only when it will actually be shown: not with autoHide, not
            // with busy2 and not during a drag.
            if (!autoHide && !busy2 && leftToolbar.draggedItem == null) {
                animateFlip(leftToolbar2, show);
            }
        }
        if (show) {
            leftToolbar.setVisibility(View.VISIBLE);
            if (autoHide || leftToolbar.draggedItem != null) {
                // 4 is View.INVISIBLE: the second toolbar keeps its space but stays hidden while
                // autoHide is on or an item is being dragged.
                visibility = 4;
            }
            leftToolbar2.setVisibility(visibility);
        } else if (CardState.animationsEnabled) {
            // With animations on, the rest of the hide is deferred 100 ms to ActionTask 19 so the
            // flip can play; without animations both toolbars become invisible at once.
            getUiHandler().postDelayed(new ActionTask(this, 19), 100L);
        } else {
            leftToolbar.setVisibility(4);
            leftToolbar2.setVisibility(4);
        }
        // busy is updated even when the hide is deferred, so a repeated call during that window
        // returns early.
        busy = show;
        refreshLayout();
    }

    /**
     * Does nothing before progressText exists. Otherwise progressText is shown only when not
     * editing, not animating, without a header and with fontSize equal to 2, and set to GONE in
     * every other case.
     */
    public final void updateHintView() {
        View view = progressText;
        if (view == null) {
            return;
        }
        int visibility;
        if (!editMode && !animating && !hasHeader && fontSize == 2) {
            visibility = 0;
        } else {
            visibility = 8;
        }
        view.setVisibility(visibility);
    }

    /**
     * The started_puzzle preference is removed whether or not a save was requested, and finishing
     * is set before finish() is called.
     */
    public final void exitPuzzle(boolean save) {
        if (save) {
            autosaveIfDue(false);
        }
        UApp.app.removePref("started_puzzle");
        finishing = true;
        finish();
    }

    /**
     * Reads from file when it is non-null, otherwise from array. Fields are read strictly in the
     * order below, with optional sections switched on by flag bits. Returns false if the save
     * doesn't fit the current grid or reading fails.
     */
    public final boolean loadState(File file, byte[] array) {
        CellSlot[] colorLayers = this.colorLayers;
        try {
            InputStream inputStream;
            if (file != null) {
                inputStream = new BufferedInputStream(new FileInputStream(file));
            } else {
                inputStream = new ByteArrayInputStream(array);
            }
            try {
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                int flags = dataInputStream.readInt();
                // The two active flags are assigned before the size check, so they stay changed
                // even when the save is rejected.
                colorLayers[0].active = (flags & 0x1) != 0;
                colorLayers[1].active = (flags & 0x2) != 0;
                int width = dataInputStream.readInt();
                int height = dataInputStream.readInt();
                Grid grid = this.grid;
                // Saved line sizes must match the current puzzle
                boolean sameLines;
                if ((flags & 0x4) != 0) {
                    int rowsSize = dataInputStream.readInt();
                    int columnsSize = dataInputStream.readInt();
                    GridLine[] lines = grid.lines;
                    sameLines = rowsSize == lines[0].size && columnsSize == lines[1].size;
                } else {
                    sameLines = true;
                }
                int colorCount = dataInputStream.readInt();
                if (!sameLines || width != grid.width || height != grid.height
                        || (grid.hasColors ? colorCount != grid.colors.length : colorCount != 0)) {
                    return false;
                }
                autoCheck = (flags & 0x40) != 0;
                isMuted = (flags & 0x80) != 0;
                boardLocked2 = (flags & 0x200) != 0;
                // Bits 0x400, 0x800 and 0x2000 select one of eight values. For example, 0x400 and
                // 0x800 set with 0x2000 clear gives 3072 and hintMode 109. All eight combinations
                // are listed, so default catches only the case with no bits set.
                switch (flags & 0x2C00) {
                    case 11264: {
                        hintMode = 258;
                        break;
                    }
                    case 10240: {
                        hintMode = 212;
                        break;
                    }
                    case 9216: {
                        hintMode = 182;
                        break;
                    }
                    case 8192: {
                        hintMode = 150;
                        break;
                    }
                    case 3072: {
                        hintMode = 109;
                        break;
                    }
                    case 2048: {
                        hintMode = 44;
                        break;
                    }
                    case 1024: {
                        hintMode = 20;
                        break;
                    }
                    default: {
                        hintMode = 0;
                        break;
                    }
                }
                cellsMarked = (flags & 0x1000) != 0;
                colorLayers[0].sign = (0x10000 & flags) != 0 ? -1 : 1;
                colorLayers[1].sign = (0x40000 & flags) != 0 ? -1 : 1;
                colorBlindMode = (0x100000 & flags) != 0;
                bonusDisabled = (0x200000 & flags) != 0;
                compactLayout = (0x400000 & flags) != 0;
                // Five bits starting at bit 24, so flags 0x05000000 give 5.
                colorModeStart = flags >>> 24 & 0x1F;
                if ((flags & 0x8) != 0) {
                    // colorCount equals grid.colors.length at this point, so each stored color
                    // fills exactly one slot.
                    for (int i = 0; i < colorCount; i++) {
                        grid.colors[i] = dataInputStream.readInt();
                    }
                    grid.refreshColors();
                }
                if ((flags & 0x10) != 0) {
                    grid.markedColors = dataInputStream.readInt();
                } else {
                    grid.markedColors = 0;
                }
                int cursor = dataInputStream.readInt();
                // The low 16 bits are X and the high 16 bits are Y: 0x00030007 gives the cursor
                // (7, 3).
                cursorX = cursor & 0xFFFF;
                cursorY = cursor >>> 16 & 0xFFFF;
                scrollX = dataInputStream.readInt();
                scrollY = dataInputStream.readInt();
                scale = clampZoom(scale = dataInputStream.readFloat());
                activeToolIndex = dataInputStream.readInt();
                if (!grid.hasColors) {
                    activeToolIndex = 1;
                }
                // One byte per grid cell comes first, then one byte per line state for axis 0 and
                // then axis 1; the order must match grid.cells and grid.lines.
                for (CardState cardState : grid.cells) {
                    cardState.decode(dataInputStream.readByte());
                }
                for (int k = 0; k < 2; k++) {
                    for (CardState cardState : grid.lines[k].states) {
                        cardState.decode(dataInputStream.readByte());
                    }
                }
                if ((flags & 0x20) != 0) {
                    // Values alternate between the two layers: both progress floats, then both
                    // start times, then both end times.
                    colorLayers[0].progress = dataInputStream.readFloat();
                    colorLayers[1].progress = dataInputStream.readFloat();
                    colorLayers[0].startTime = dataInputStream.readInt();
                    colorLayers[1].startTime = dataInputStream.readInt();
                    colorLayers[0].endTime = dataInputStream.readInt();
                    colorLayers[1].endTime = dataInputStream.readInt();
                }
                if ((flags & 0x100) != 0) {
                    checksum = dataInputStream.readInt();
                } else {
                    checksum = 0;
                }
                if ((flags & 0x4000) != 0) {
                    int counters = dataInputStream.readInt();
                    // The low 16 bits give boardSize and the high 16 bits changeCount; without bit
                    // 0x4000, boardSize resets to 0 while changeCount keeps its current value.
                    boardSize = counters & 0xFFFF;
                    changeCount = counters >>> 16 & 0xFFFF;
                } else {
                    boardSize = 0;
                }
                // A final int is read and its value discarded; a truncated stream throws here and
                // the load fails.
                dataInputStream.readInt();
                return true;
            } finally {
                // The stream is closed on every exit, including the early false return.
                inputStream.close();
            }
        } catch (Exception ex) {
            // Any exception, end of stream included, is passed to UApp.handleException, and the
            // load then reports false.
            UApp.handleException(ex, false);
            return false;
        }
    }
}
