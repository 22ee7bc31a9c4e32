/*
 * Game screen activity logic for particle effects, history restore and reset, bookkeeping after
 * each board change, automatic cell filling and toolbar flip animations. Player moves flow into
 * onBoardChanged, which re-solves lines, records history, reports a tournament start once, checks
 * read-only level goals, refreshes progress and may ask the auto cross-out question.
 * autoFillNextCell and insertSortedPoint write solution states into cells and bump boardSize2,
 * while addParticles queues particles into the per-type lists in colorsLists. restoreFromHistory
 * and resetPuzzle both work on undoStack and historyIndex, and rebuild view, progress and timer
 * state after the grid changes.
 */
package com.mimeno.jcross;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.util.Util.Point;
import java.util.ArrayList;
import java.util.Stack;
import unnamed.Achievements;
import unnamed.Answers;
import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.BoardAnimator;
import unnamed.BoardState;
import unnamed.BottomDialog;
import unnamed.CardState;
import unnamed.CellBounds;
import unnamed.CellSlot;
import unnamed.CustomDialog;
import unnamed.FormField;
import unnamed.GameClickListener;
import unnamed.GameState;
import unnamed.Grid;
import unnamed.HermeticOverrides;
import unnamed.Message;
import unnamed.Particle;
import unnamed.ParticleType;

/**
 * Board, history and layout state lives in public fields, so the methods below pass results to
 * each other mostly through those shared fields rather than through return values.
 */
public class GA extends BaseActivity
{
    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    public static final ParticleType[] PARTICLE_TYPES;

    /**
     * Board-space size of one cell; cell-space particles start at (index + 0.5) * 50, so cell 2 is
     * centred at 125.
     */
    static final float CELL_SIZE = 50.f;

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    public boolean hasPendingInput;
    public BoardAnimator boardView;
    public boolean gameStarted;
    public BottomDialog hintDialog;
    public boolean dirty;
    public boolean autoCrossShown;    // auto cross-out question was handled in current game
    /**
     * Set when the auto cross-out question is put off until autoCrossReady is true on a later
     * board change.
     */
    public boolean checkOnly;
    public boolean autoCrossReady;
    public boolean verticalLayout;
    public ToolbarItem checkItem2;
    public boolean compactLayout;
    public LinearLayout bottomBar3;
    public ToolbarItem menuItem2;
    public boolean isCheatEnabled;
    public ProgrBarRRect progressBar;
    public ToolbarItem clearItem4;
    /**
     * Index into undoStack of the entry that restoreFromHistory loads; resetPuzzle sets it back to
     * 0.
     */
    public int historyIndex;
    public int puzzleId;
    public ProgrBarRRect progressBar2;
    public ToolbarItem activeItemPrimary;
    public RelativeLayout dialogLayout;
    public boolean fillHintShown;
    public Toolbar leftToolbar;
    public ToolbarItem hintItem2;
    public BaseGame gameState;
    public boolean isHintsEnabled;
    public String puzzleName;
    public boolean bottomBarBackgroundSet;
    public Toolbar bottomToolbar2;
    public int blinkCount;
    /**
     * Set once the visible cell range for visible-only particles has been cached in difficulty,
     * topMargin, bottomMargin and maxCellSize.
     */
    public boolean isSplitScreen;
    public boolean editMode;
    /**
     * addParticles stores the cached first visible column here.
     */
    public int difficulty;
    /**
     * addParticles stores the cached first visible row here.
     */
    public int topMargin;
    public boolean gridShown;
    public boolean hasHeader;
    /**
     * addParticles stores the cached end column here.
     */
    public int bottomMargin;
    /**
     * addParticles stores the cached end row here.
     */
    public int maxCellSize;
    public int gameMode;
    /**
     * Incremented for each cell set to a non-zero solution state by insertSortedPoint or
     * autoFillNextCell.
     */
    public int boardSize2;
    public Toolbar bottomToolbar5;
    public ToolbarItem undoItem;
    public float zoomLevel;
    public float animStart;
    public ToolbarItem pencilItem;
    public boolean cursorHintsVisible;
    public ToolbarItem checkItem5;
    public ToolbarItem checkItem7;
    public ToolbarItem clearItem5;
    /**
     * In onBoardChanged a value of 1 triggers the tournament report, after which it is set to 2.
     */
    public int colorMode2;
    public float scrollX;
    public float scrollY;
    public boolean hasPendingAction;
    public float zoomLevel2;
    public TextView titleText;
    public boolean hintsEnabled;
    /**
     * Counts auto-fill steps that left the remaining counter above zero.
     */
    public int tickCount;
    public boolean checkPending;
    public float density;
    public TextView batteryText;
    public boolean needsRedraw;
    public boolean crossOutNumbers;
    public boolean isReadOnly;
    public String puzzleName2;
    public String puzzleTitle;
    public float fontScale;
    public int changeCount;
    public boolean animating;
    public final Grid gridState = new Grid();
    public long startTime = 0L;
    public int hintCount = 0;
    public int clickCount = 0;
    /**
     * History entries, each an Answers record, addressed by historyIndex.
     */
    public final Stack undoStack = new Stack<>();
    public final CellSlot[] particleSlots = {new CellSlot(), new CellSlot()}; // index 0 - top, 1 - left
    /**
     * One particle list per PARTICLE_TYPES index; the array slots start null.
     */
    public final ArrayList[] colorsLists = new ArrayList[GA.PARTICLE_TYPES.length];
    /**
     * Set back to -1, its initial value, whenever a history entry is restored.
     */
    public int moveQueueIdx = -1;

    // -------------------------------------------------------------------------
    // addParticles
    //
    // Emits the particles of the given type at cell (originX, originY).
    // Types limited to the visible area are skipped outside of it. The linked
    // 'next' particle type is emitted recursively as well.
    // -------------------------------------------------------------------------

    public final void addParticles(int particleTypeIndex, float originX, float originY, float delay, float windowHeight)
    {
        // With delayed updates switched off globally no particles are created at all, chained
        // types included.
        if (!CardState.delayedUpdatesEnabled) return;

        ParticleType pt = PARTICLE_TYPES[particleTypeIndex];
        float emitX  = pt.radiusX;
        float emitY  = pt.radiusY;
        float speed = pt.speed;
        float spreadX = pt.speedVariance;
        float spinSpeed = pt.spinSpeed;

        // The visible range is computed only on the first visible-only emission and cached in four
        // fields with isSplitScreen marking it done; later calls reuse that cached range.
        if (pt.visibleOnly)
        {
            if (!isSplitScreen)
            {
                // Example: offsetX 120 and cellWidth 50 give first column 2; with width 400, (120
                // + 400) / 50 = 10, plus one gives end column 11, then clamped to the grid width.
                int scrX0 = (int)(this.boardView.offsetX / this.boardView.cellWidth);
                int scrY0 = (int)(this.boardView.offsetY / this.boardView.cellHeight);
                scrX0 = Math.max(0, scrX0);
                scrY0 = Math.max(0, scrY0);
                int scrX1 = (int)((this.boardView.offsetX + this.boardView.width) / this.boardView.cellWidth) + 1;
                int scrY1 = (int)((this.boardView.offsetY + this.boardView.height) / this.boardView.cellHeight) + 1;
                int gw = this.gridState.totalWidth();
                int gh = this.gridState.totalHeight();
                scrX1 = Math.max(0, Math.min(gw, scrX1));
                scrY1 = Math.max(0, Math.min(gh, scrY1));
                // The left bound skips the columns under the left header slot unless
                // hasPendingInput is set, in which case that slot width is taken off the right
                // bound instead; the top bound always skips the top slot rows. A 100-pixel left
                // slot at cellWidth 50 moves the left bound from 2 to 4.
                difficulty = Math.max(0, Math.min(scrX0 + (hasPendingInput ? 0 : (int)(this.particleSlots[1].size / this.boardView.cellWidth)), scrX1));
                topMargin = Math.max(0, Math.min(scrY0 + (int)(this.particleSlots[0].size / this.boardView.cellHeight), scrY1));
                bottomMargin = hasPendingInput ? Math.max(0, Math.min(scrX1 - (int)(this.particleSlots[1].size / this.boardView.cellWidth), scrX1)) : scrX1;
                maxCellSize = scrY1;
                isSplitScreen = true;
            }

            // Tests the cell centre against the cached range; with left bound 4, a cell at originX
            // 3 has centre 3.5 and is dropped along with its chained types.
            if (originX + 0.5f < difficulty ||
                originY + 0.5f < topMargin ||
                originX + 0.5f > bottomMargin ||
                originY + 0.5f > maxCellSize)
            {
                return;
            }
        }

        float baseX;
        float baseY;

        // Screen-space types start at the scroll position, scale the emit radius by view size and
        // speeds by density, then divide all of it by the view scale so the effect looks the same
        // at any zoom.
        if (pt.screenSpace)
        {
            baseX = scrollX;
            baseY = scrollY;
            float zoom = this.boardView.scale;
            baseX /= zoom;
            baseY /= zoom;
            emitX *= this.boardView.width;
            emitY *= this.boardView.height;
            emitX /= zoom;
            emitY /= zoom;
            speed *= density;
            speed /= zoom;
            spreadX *= density;
            spreadX /= zoom;
            spinSpeed *= density;
            spinSpeed /= zoom;
        }
        else
        {
            // Cell-space types start at the cell centre in board units.
            baseY = (originY + 0.5f) * CELL_SIZE;
            baseX = (originX + 0.5f) * CELL_SIZE;
        }

        for (int i = 0; i < pt.count; i++)
        {
            Particle p = new Particle();

            // Right-angle types move along one axis only: vertical ones take 90 or 270 degrees,
            // horizontal ones 0 or 180; the rest take any whole degree from 0 to 359.
            if (pt.rightAngles)
            {
                p.angle = !pt.horizontal ? (UApp.instance.random.nextInt(2) > 0 ? 90 : 270) : (UApp.instance.random.nextInt(2) > 0 ? 0 : 180);
            }
            else
            {
                p.angle = UApp.instance.random.nextInt(360);
            }

            if (pt.radial)
            {
                // Radial types start at a random fraction of the emit radius along their own
                // angle, so each particle begins on the ray it travels; the constant turns degrees
                // into radians.
                float angleRad = p.angle * 0.01745329f;
                float cosA = (float) Math.cos(angleRad);
                float sinA = (float) Math.sin(angleRad);
                p.x = baseX;
                p.x += (UApp.instance.random.nextFloat()) * cosA * emitX;
                p.y = baseY;
                p.y += (UApp.instance.random.nextFloat()) * sinA * emitY;

                // The test reads the type's raw spinSpeed, while the velocity uses the value
                // already scaled for screen-space types.
                if (pt.spinSpeed > 0.f)
                {
                    p.velocityX = cosA * spinSpeed;
                    p.velocityY = sinA * spinSpeed;
                }
            }
            else
            {
                p.x = baseX;
                // Other types scatter uniformly within plus or minus the emit radius around the
                // base point.
                p.x += (UApp.instance.random.nextFloat() * 2.f - 1.f) * emitX;
                p.y = baseY;
                p.y += (UApp.instance.random.nextFloat() * 2.f - 1.f) * emitY;

                if (pt.rotating)
                {
                    // Particles left of the base spin one way and those on the right the other, at
                    // 100 to 249 units.
                    int sign = p.x < baseX ? -1 : 1;
                    p.spin = (UApp.instance.random.nextInt(150) + 100) * sign;
                }

                if (pt.spinSpeed > 0.f)
                {
                    float signA = UApp.instance.random.nextInt(2) > 0 ? -1 : 1;
                    // Each velocity component takes its own random sign and 60 to 100 percent of
                    // spinSpeed.
                    p.velocityX = (UApp.instance.random.nextFloat() * 0.4f + 0.6f) * signA * spinSpeed;
                    float signB = UApp.instance.random.nextInt(2) > 0 ? -1 : 1;
                    p.velocityY = (UApp.instance.random.nextFloat() * 0.4f + 0.6f) * signB * spinSpeed;
                }
            }

            p.speed = speed;
            // A non-zero spread makes speed uniform in [speed, speed + spread).
            if (spreadX != 0)
            {
                p.speed = UApp.instance.random.nextFloat() * spreadX + speed;
            }

            // Lifetime counts from the emission delay: delay 0.5 with lifetime 1 ends at 1.5.
            p.endTime = pt.lifetime + delay;

            if (pt.relativeStart)
            {
                // Start offset is delay minus the windowHeight argument; the calls in this class
                // pass 0 for both.
                p.startOffset = delay - windowHeight;
            }

            // The list for this type index must already exist, since the array slots begin as
            // null.
            this.colorsLists[particleTypeIndex].add(p);
        }

        // The linked type uses the same origin, delay and windowHeight and goes through the same
        // visible-range check.
        if (pt.next != -1)
        {
            addParticles(pt.next, originX, originY, delay, windowHeight);
        }
    }

    // -------------------------------------------------------------------------
    // restoreFromHistory
    //
    // Restores the board from the history entry at historyIndex and refreshes
    // the board view, progress and toolbar state.
    // -------------------------------------------------------------------------

    public final void restoreFromHistory()
    {
        moveQueueIdx = -1;

        // historyIndex must be a valid index into undoStack.
        Answers record = (Answers) undoStack.get(historyIndex);

        // A non-zero restore result goes to applyModeFlags before any refresh, so the later steps
        // see the updated flags.
        int dimensionsChanged = gridState.restore(record.data, editMode);
        if (dimensionsChanged != 0)
        {
            applyModeFlags(dimensionsChanged);
        }

        // Everything derived is rebuilt after the grid restore, line solving and done marks first,
        // then progress, undo/redo, item states and the view reset, so each step reads the
        // restored cells.
        solveLines(true, true, false, true, false);
        updateDoneMarks(true);
        needsRedraw = true;
        updateProgress(false, false);
        updateUndoRedoEnabled();
        updateItemStates();
        boardView.resetAll(false);
        stopGameTimers();

        if (editMode)
        {
            // Only in edit mode is the hint dialog refreshed after a restore.
            updateHintDialog(false);
        }
    }

    // -------------------------------------------------------------------------
    // onBoardChanged
    //
    // Called after the board changed: handles the auto cross-out question,
    // reports a started guild tournament map, checks the active goal and
    // refreshes the progress.
    // -------------------------------------------------------------------------

    public final void onBoardChanged(boolean applyConstraints)
    {
        int solvedCount = Achievements.solvedTotal;
        // The question is only considered after at least two puzzles are solved in total, on an
        // editable board of at least 10 by 10, when this game has not handled it yet.
        if (solvedCount >= 2)
        {
            if (!isReadOnly && gridState.width >= 10 && gridState.height >= 10 && !autoCrossShown)
            {
                if (!UApp.instance.getBool("AUTOCROSS_ASKED", false))
                {
                    // If either option is already on, the question is marked asked with no dialog;
                    // otherwise checkOnly puts it off until autoCrossReady, checked at the end of
                    // this method.
                    if (crossOutNumbers || checkPending)
                    {
                        UApp.instance.putBool("AUTOCROSS_ASKED", true);
                        autoCrossShown = true;
                    }
                    else
                    {
                        checkOnly = true;
                    }
                }
                else
                {
                    // Asked in an earlier game, so only this game's flag is set.
                    autoCrossShown = true;
                }
            }
        }
        // Two solver flags are the inverse of applyConstraints; a history entry follows, so every
        // board change is recorded.
        solveLines(true, !applyConstraints, true, !applyConstraints, false);
        pushHistory(false, true);

        // Moving colorMode2 from 1 to 2 limits the tournament report below to one attempt each
        // time colorMode2 is set to 1.
        if (this.colorMode2 == 1)
        {
            BoardState bs = BoardState.instance;
            BaseGame g = gameState;
            if (bs.isGuildTournamentActive() && bs.computeChecksum() > 0 && BoardState.isPlayableGame(g, true))
            {
                int mapId = g.getVariant();
                // The last reported map id is kept in preferences, so the same map is never
                // reported twice in a row.
                if (mapId != UApp.instance.getInt(0, "GUILD_TOURN_STARTED_MAP"))
                {
                    // The report is a form of session params, the map id and a sum of three
                    // counts, queued as a Message in the BoardState history with its timer
                    // started.
                    ArrayList form = new ArrayList();
                    HermeticOverrides.addSessionParams(form, true);
                    form.add(new FormField("st", String.valueOf(mapId)));
                    form.add(new FormField("p5", String.valueOf(bs.getCount(19) + bs.getCount(126) + bs.getCount(248))));
                    UApp.instance.putInt(mapId, "GUILD_TOURN_STARTED_MAP");
                    Message msg = new Message();
                    msg.params = form;
                    bs.history.add(msg);
                    bs.ensureTimerStarted();
                }
            }
            colorMode2 = 2;
        }
        if (isReadOnly)
        {
            GameState level = currentLevelInfo();
            if (level != null)
            {
                // Type 2 goals need every cell of every region to hold the level colour, or state
                // -1 when the colour is -1; the first mismatch breaks all three loops, and an
                // empty region array counts as met.
                if (level.type == 2)
                {
                    boolean allFilled = true;
                    CellBounds[] rects = (CellBounds[])level.regions;
                    for (CellBounds cellRect : rects)
                    {
                        for (int r = 0; r < cellRect.height; r++)
                        {
                            for (int c = 0; c < cellRect.width; c++)
                            {
                                CardState cell = gridState.getCell(cellRect.x + c, cellRect.y + r);
                                if (level.color == -1)
                                {
                                    if (cell.currentState != -1)
                                    {
                                        continue;
                                    }
                                }
                                else if (cell.currentState == level.color)
                                {
                                    continue;
                                }
                                allFilled = false;
                                break;
                            }

                            if (!allFilled)
                            {
                                break;
                            }
                        }

                        if (!allFilled)
                        {
                            break;
                        }
                    }
                    if (allFilled)
                    {
                        restartCheck(true);
                    }
                }
                else
                {
                    // Other goal types trigger only when bit 0x40 is set, the type is 3 and no
                    // primary item is active.
                    if ((level.flags & 0x40) != 0 && level.type == 3 && activeItemPrimary == null)
                    {
                        restartCheck(true);
                    }
                }
            }
        }

        updateProgress(false, true);
        boardView.surface.redraw();

        // Saving is scheduled only for changes made with constraints applied.
        if (applyConstraints)
        {
            scheduleSave(true);
        }

        if (fillHintShown)
        {
            // Once fillHintShown is set, an open hint dialog is dismissed and the field cleared so
            // it is not dismissed twice.
            if (hintDialog != null)
            {
                hintDialog.dismiss();
                hintDialog = null;
            }
        }

        // The deferred question fires on the first change where autoCrossReady is true; checkOnly
        // is cleared and the game marked handled first, so this runs once per game.
        if (checkOnly && autoCrossReady)
        {
            checkOnly = false;
            autoCrossShown = true;
            if (!UApp.instance.getBool("AUTOCROSS_ASKED", false))
            {
                // An option switched on meanwhile makes the dialog unneeded, but the preference is
                // still recorded.
                if (crossOutNumbers || checkPending)
                {
                    UApp.instance.putBool("AUTOCROSS_ASKED", true);
                    return;
                }
                // The preference is written before showing, so the dialog appears at most once
                // even if closed without a choice.
                UApp.instance.putBool("AUTOCROSS_ASKED", true);
                CustomDialog dlg = new CustomDialog(this);
                dlg.setTitleRes(R.string.ask_cross_out_numbers);
                dlg.makeButtonsVertical();
                dlg.loading = true;
                // Each button hands its own action code to GameClickListener.
                dlg.addButtonRes(R.string.cross_out_numbers_auto, new GameClickListener(this, 12));
                dlg.addButtonRes(R.string.cross_out_numbers_manual, new GameClickListener(this, 13));
                dlg.addButtonRes(R.string.highlight_numbers, new GameClickListener(this, 14));
                dlg.addButtonRes(R.string.goto_settings, new GameClickListener(this, 15));
                dlg.show(false);
            }
        }
    }

    // -------------------------------------------------------------------------
    // insertSortedPoint
    //
    // Inserts point p into the ordered list pts (sorted by y, then x within the
    // same row), sets the cell to its first state via setWithDelay, and if that
    // state is non-zero increments boardSize2.
    // -------------------------------------------------------------------------

    public final void insertSortedPoint(ArrayList pts, Point p, CardState cell)
    {
        int insertAt;
        // Linear scan for the first point that sorts after p, so p lands after any equal points.
        // Example: in [(1,0),(3,0),(0,2)] the point (2,0) stops at index 1, since 2 < 3 in the
        // same row.
        for (insertAt = 0; insertAt < pts.size(); insertAt++)
        {
            Point existing = (Point)pts.get(insertAt);
            if (p.y < existing.y || p.y == existing.y && p.x < existing.x)
            {
                break;
            }
        }
        pts.add(insertAt, p);
        // The cell takes its solution state with no delay.
        cell.setWithDelay(cell.firstState, 0.f);

        if (cell.firstState != 0)
        {
            boardSize2++;
        }
    }

    // -------------------------------------------------------------------------
    // autoFillNextCell
    //
    // Sets wrong or missing cells to their solution one at a time, as long as
    // the remaining counter of BoardState allows it, then refreshes the board.
    // -------------------------------------------------------------------------

    public final boolean autoFillNextCell(boolean storeHistory)
    {
        // Nothing happens on read-only boards, or unless BoardState has dirty5 set and its
        // tournament check passes.
        if (isReadOnly)
        {
            return false;
        }

        BoardState bs = BoardState.instance;
        if (!bs.dirty5 || !bs.hasTournament(true))
        {
            return false;
        }

        boolean acted = false;
        boolean exhausted = false;
        // Each pass fills exactly one cell and then charges one from the remaining counter; the
        // loop ends when nothing is left to fix or the counter runs out.
        while (true)
        {
            boolean filled = false;
            for (int y = 0; y < gridState.height; y++)
            {
                for (int x = 0; x < gridState.width; x++)
                {
                    CardState cell = gridState.getCell(x, y);
                    // The first scan takes the first cell in row order whose state differs from
                    // its solution, skipping cells that report isNonPositive.
                    if (cell.isNonPositive())
                    {
                        continue;
                    }
                    if (cell.currentState != cell.firstState)
                    {
                        cell.setQuick(cell.firstState);
                        if (cell.firstState != 0)
                        {
                            boardSize2++;
                        }
                        // Every filled cell gets particle type 5 at its position with no delay.
                        addParticles(5, x, y, 0.f, 0.f);
                        filled = true;
                        break;
                    }
                }
                if (filled)
                {
                    break;
                }
            }
            if (!filled)
            {
                // With no mismatch found, a second scan takes the first empty cell whose solution
                // is non-zero; the labelled break leaves both loops.
                outer:
                for (int y = 0; y < gridState.height; y++)
                {
                    for (int x = 0; x < gridState.width; x++)
                    {
                        CardState cell = gridState.getCell(x, y);
                        if (cell.currentState == 0 && cell.firstState != 0)
                        {
                            cell.setQuick(cell.firstState);
                            if (cell.firstState != 0)
                            {
                                boardSize2++;
                            }
                            addParticles(5, x, y, 0.f, 0.f);
                            filled = true;
                            break outer;
                        }
                    }
                }
            }
            if (!filled)
            {
                break;
            }

            BoardState state = BoardState.instance;
            int remaining = state.getRemainingCells();
            boolean hasRemaining;
            // A counter already at zero or below still leaves the filled cell in place but resets
            // activeTier and stops. Example: remaining 3 gives fills leaving 2, 1 and 0; the third
            // stops the loop with exhausted true, and tickCount rose twice.
            if (remaining <= 0)
            {
                state.activeTier = 0;
                hasRemaining = false;
            }
            else
            {
                remaining--;
                state.setRemainingCells(remaining);
                if (remaining == 0)
                {
                    state.activeTier = 0;
                }
                hasRemaining = remaining > 0;
            }
            // exhausted reflects the last charged fill; if the next pass finds no cell, the
            // earlier value stands.
            exhausted = !hasRemaining;
            acted = true;
            if (!hasRemaining)
            {
                break;
            }
            tickCount++;
        }

        // Toolbars are rebuilt once, after the counter runs out.
        if (exhausted)
        {
            rebuildToolbars();
        }

        // All refreshes run once after the whole batch: line solving, a single history entry,
        // progress, redraw, HUD and hint bar.
        if (acted)
        {
            BoardState.instance.dirty4 = true;
            needsRedraw = true;
            solveLines(true, true, true, true, false);
            pushHistory(storeHistory, true);
            updateProgress(false, true);
            boardView.surface.redraw();
            boardView.refreshHud();
            updateHintBar(!exhausted, true, true, exhausted);
            if (CardState.snapEnabled)
            {
                // A visible secondary progress bar blinks to half alpha: 200 ms per pass,
                // reversing with 3 repeats, four passes or 800 ms in all.
                if (progressBar2.getVisibility() == View.VISIBLE)
                {
                    Animation anim = new AlphaAnimation(1.0f, 0.5f);
                    anim.setDuration(200);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(3);
                    anim.setInterpolator(new LinearInterpolator());
                    progressBar2.startAnimation(anim);
                }
            }
        }
        return acted;
    }

    // -------------------------------------------------------------------------
    // resetPuzzle
    //
    // Resets the undo history to its start, and refreshes the board view,
    // progress, timers and toolbar state.
    // -------------------------------------------------------------------------

    public final void resetPuzzle()
    {
        // Lines and done marks are recomputed before the history is rebuilt.
        solveLines(true, true, false, true, false);
        updateDoneMarks(true);
        // The stack is emptied and historyIndex zeroed before pushHistory, so whatever it records
        // begins a fresh history.
        undoStack.clear();
        historyIndex = 0;
        pushHistory(false, true);
        needsRedraw = true;
        updateProgress(true, false);
        updateHintButtons();
        boardView.resetAll(false);
        // Selection, move queue and completion callback are cleared so nothing queued before the
        // reset runs on the reset board.
        boardView.clearSelection();
        boardView.moveQueue = null;
        boardView.onDone = null;
        // The blink count and game timers start over as well.
        blinkCount = 0;
        stopGameTimers();
        updateButtons();
        updateToolbarState();
    }

    // -------------------------------------------------------------------------
    // animateFlip
    //
    // Applies a scale animation along one axis to the given view, giving a
    // flip-in/flip-out effect. A Float tag sets the pivot, default 0.5.
    //
    // Parameters:
    //   item    — view to animate
    //   reverse — true = animate back to normal scale (item appearing);
    //             false = animate to scale 0 (item disappearing)
    // -------------------------------------------------------------------------

    public final void animateFlip(View item, boolean reverse)
    {
        // In a vertical layout the view collapses along Y and keeps full width; otherwise it
        // collapses along X.
        boolean vertical = verticalLayout;
        float fromScaleX = vertical ? 1f : 0f;
        float fromScaleY = vertical ? 0f : 1f;

        Object ptObj = item.getTag();
        // A Float tag sets the pivot fraction on both axes; any other tag, or none, centres it at
        // 0.5.
        float scaleY = ptObj instanceof Float ? (Float)ptObj : 0.5f;

        Animation anim;
        if (reverse)
        {
            // Appearing grows from the collapsed axis to full scale; disappearing shrinks the
            // other way, both over 100 ms with ease-in-out.
            anim = new ScaleAnimation(fromScaleX, 1f, fromScaleY, 1f, Animation.RELATIVE_TO_SELF, scaleY, Animation.RELATIVE_TO_SELF, scaleY);
        }
        else
        {
            anim = new ScaleAnimation(1f, fromScaleX, 1f, fromScaleY, Animation.RELATIVE_TO_SELF, scaleY, Animation.RELATIVE_TO_SELF, scaleY);
        }
        anim.setDuration(100);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        item.startAnimation(anim);
    }
}
