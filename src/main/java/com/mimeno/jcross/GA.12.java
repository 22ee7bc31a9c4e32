/*
 * Game screen activity for a grid puzzle: it lays out and refreshes the toolbars, places the
 * lockbar hint overlay, moves the tutorial forward, computes solving progress and runs the
 * completion sequence once the grid matches its solution. Most state is held in public fields that
 * the methods share. For example, the hint, check and auto cell counters feed the progress and
 * hint statistics, and `tutorialStep` drives both tutorial progress and tutorial checks. Progress
 * recomputation is debounced through `scheduleProgressCheck` and the reusable `progressCheckTask`.
 * Tutorial advances are posted to the handler as an `ActionTask` rather than run inline.
 */
package com.mimeno.jcross;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.views.DiagonalLine;
import com.mimeno.views.LinearLayoutSwipe;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.TreeMap;
import unnamed.ActionClickListener2;
import unnamed.ActionTask;
import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.BoardAnimator;
import unnamed.BoardState;
import unnamed.BottomDialog;
import unnamed.CardState;
import unnamed.CellSlot;
import unnamed.Check;
import unnamed.ExtraToolbarItem;
import unnamed.GameClickListener;
import unnamed.GameState;
import unnamed.Grid;
import unnamed.HintDismissListener;
import unnamed.HintStrategy;
import unnamed.IndexUtil;
import unnamed.Item2;
import unnamed.ItemEntry;
import unnamed.MathUtil2;
import unnamed.UserResourceEntry;

public class GA extends BaseActivity {
    public boolean dialogShown;
    public boolean completionShown;
    public int tutorialStep;
    public float lockbarHintOffset;
    public float tutorialBaseScale;
    public ToolbarItem menuItem;
    public boolean bottomToolbarFixed;
    public boolean toolsToolbarFixed;
    public boolean mirrored;
    public boolean marksToolbarFixed;
    public BoardAnimator boardView;
    public LinearLayout toolbarLayout;
    public boolean extraToolbarFixed;
    public boolean autoCheckPending;
    public boolean loaded;
    public RelativeLayout boardLayout;
    public boolean autoCrossPending;
    public boolean lockbarHintsShown;
    public BottomDialog eraserHint;
    public boolean restored;
    public ToolbarItem undoItem;
    public RelativeLayout rootLayout;
    public ToolbarItem redoItem;
    public long lockbarHintsTime;
    public boolean keepScreenOn;
    public ToolbarItem bottomDefaultItem;
    public LinearLayoutSwipe swipeLayout;
    public ToolbarItem toolsDefaultItem;
    public ToolbarItem hintItem;
    public long nextProgressCheckTime;
    public ProgrBarRRect progressBar;
    public ToolbarItem marksDefaultItem;
    public int historyPos;
    public int layoutMode;
    public ToolbarItem selectedItem;
    public ToolbarItem defaultItem;
    public TextView progressText;
    public ToolbarItem eraserItem;
    public boolean skipCompletion;
    public boolean lockbarEnabled;
    public boolean finishing;
    public boolean paused;
    public Toolbar toolsToolbar;
    public ToolbarItem zoomItem;
    public boolean resumed;
    public Toolbar marksToolbar;
    public ToolbarItem checkItem;
    public BaseGame game;
    public boolean started;
    public Toolbar topToolbar;
    public ToolbarItem crossItem;
    public String puzzleId;
    public boolean saved;
    public Toolbar extraToolbar;
    public ToolbarItem fillItem;
    public int puzzleIndex;
    public ToolbarItem colorItem;
    public Toolbar bottomToolbar;
    public boolean inactive;
    public boolean edited;
    public int playerLevel;
    public int checkCells;
    public int autoCells;
    public Toolbar itemsToolbar;
    public int hintCells;
    public Toolbar sideToolbar;
    public ToolbarItem settingsItem;
    public float touchX;
    public float touchY;
    public float touchDistance;
    public int ownCells;
    public ToolbarItem itemsHeadItem;
    public ToolbarItem lockItem;
    public boolean mostlyHinted;
    public ToolbarItem pinItem;
    public boolean muted;
    public ToolbarItem firstSlotItem;
    public ToolbarItem extraDefaultItem;
    public ToolbarItem secondSlotItem;
    public boolean freeItemsEnabled;
    public ToolbarItem eventItem;
    public int dirtyFlags;
    public boolean saving;
    public float minScale;
    public ToolbarItem thirdSlotItem;
    public boolean bonusTaken;
    public boolean hintTaken;
    public int toolsSlot;
    public int activeItemId;
    public boolean hintsVisible;
    public int marksSlot;
    public float maxScale;
    public boolean toolbarsHidden;
    public boolean autoCross;
    public float density;
    public boolean pinned;
    public TextView timerText;
    public boolean silentUpdate;
    public int extraSlot;
    public boolean levelStarted;
    public boolean solved;
    public boolean tutorialMode;
    public boolean resetOnStep;
    public String puzzleName;
    public float fontScale;
    public int colorIndex;
    public boolean completed;
    public HintStrategy tutorial;
    /**
     * Marked volatile, so a write from one thread is visible to reads on any other thread.
     */
    public volatile float animScale = 1.0F;
    public final Grid grid = new Grid();
    public int speed = 1;
    public long startTime = 0L;
    public float scale = 1.0F;
    /**
     * Toolbars keyed by their home id. `registerToolbar` fills it and fails when an id is zero or
     * already present.
     */
    public final TreeMap toolbarsById = new TreeMap<>();
    public int moveCount = 0;
    /**
     * Undo history, paired with `historyPos`. `nextTutorialStep` clears both when `resetOnStep` is
     * set.
     */
    public final Stack history = new Stack<>();
    /**
     * Two cell slots. Only slot 1 is read here: its visibility gates the lockbar hints, and its
     * size sets their width.
     */
    public final CellSlot[] cellSlots = {new CellSlot(), new CellSlot()};
    /**
     * Set to 1 by `scheduleProgressCheck(true)`. Nothing in this class resets it.
     */
    public int checkRequest = 0;
    /**
     * A single task instance is kept so that `removeCallbacks` can cancel the pending check before
     * a new one is posted.
     */
    public final ActionTask progressCheckTask = new ActionTask(this, 0);
    public final HintDismissListener eraserHintDismissListener = new HintDismissListener(this, 0);

    /**
     * Does nothing once `finishing` is set. Otherwise it optionally closes dialogs first, then
     * hides the menu, color and tool popups and the settings panel.
     */
    public final void closePanels(boolean withDialogs) {
        if (finishing) {
            return;
        }
        if (withDialogs) {
            closeDialogs();
        }
        showMenuPopup(null, false);
        showColorPopup(null, false);
        showToolPopup(null, false);
        showSettingsPanel(false, false);
    }

    /**
     * With `refresh` false, this shows the hints for the first time. With `refresh` true, it only
     * repositions hints that are already shown. Nothing happens unless a board exists, the lockbar
     * is enabled, and either layout mode 1 is active or cell slot 1 is visible.
     */
    public final void showLockbarHints(boolean refresh) {
        BoardAnimator board = boardView;
        if (board != null && lockbarEnabled && (!refresh || lockbarHintsShown)) {
            int mode = layoutMode;
            CellSlot[] slots = this.cellSlots;
            if (mode == 1 || slots[1].visible) {
                // Lays out the board before computing the lockbar rectangles, so the rectangles
                // reflect the current layout and not a stale one.
                board.layoutBoard();
                boardView.updateLockbarRects();
                // Both lockbar rectangles must be non-empty; otherwise there is nothing to point
                // the hints at and the overlay is left as it is.
                if (!boardView.lockbarFirstRect.isEmpty() && !boardView.lockbarSecondRect.isEmpty()) {
                    DiagonalLine line1 = (DiagonalLine) findViewById(com.mimeno.jcross.R.id.lockbar_hint_line1);
                    DiagonalLine line2 = (DiagonalLine) findViewById(com.mimeno.jcross.R.id.lockbar_hint_line2);
                    DiagonalLine line3 = (DiagonalLine) findViewById(com.mimeno.jcross.R.id.lockbar_hint_line3);
                    // Only the first show records the time and sets the mirroring.
                    // `hideLockbarHints` later compares against that time.
                    if (!refresh) {
                        lockbarHintsShown = true;
                        lockbarHintsTime = System.currentTimeMillis();
                        line1.setMirrored(mirrored, true);
                        line2.setMirrored(mirrored, true);
                        line3.setMirrored(mirrored, true);
                    }
                    // Hint width is the slot size plus 10 density units, capped at three eighths
                    // of the board view height. Example: density 2 and slot size 60 give 80; a
                    // view height of 400 caps at 150, so the width is 80.
                    int maxWidth = boardView.viewHeight * 3 / 8;
                    float slotSize = slots[1].size;
                    int width = (int) Math.min(density * 10.0F + slotSize, maxWidth);
                    boolean mirror = mirrored;
                    int leftMargin;
                    // The margins swap with mirroring. Mirrored, the left margin is 10 density
                    // units and the right margin is the hint width; unmirrored, it is the reverse.
                    if (mirror) {
                        leftMargin = (int) (density * 10.0F);
                    } else {
                        leftMargin = width;
                    }
                    int rightMargin = !mirror ? (int) (density * 10.0F) : width;
                    View layer = findViewById(com.mimeno.jcross.R.id.lockbar_hints_layer);
                    TextView hint1 = (TextView) findViewById(com.mimeno.jcross.R.id.lockbar_hint1);
                    TextView hint2 = (TextView) findViewById(com.mimeno.jcross.R.id.lockbar_hint2);
                    TextView hint3 = (TextView) findViewById(com.mimeno.jcross.R.id.lockbar_hint3);
                    // Y positions are the rectangle centers minus the board's top offset. The
                    // third hint sits `lockbarHintOffset` above the second rectangle's center.
                    placeLockbarHint(hint1, line1, boardView.lockbarFirstRect.centerY() - boardView.topOffset, leftMargin, rightMargin);
                    placeLockbarHint(hint2, line2, boardView.lockbarSecondRect.centerY() - boardView.topOffset, leftMargin, rightMargin);
                    placeLockbarHint(hint3, line3, boardView.lockbarSecondRect.centerY() - boardView.topOffset - lockbarHintOffset,
                            leftMargin, rightMargin);
                    if (!refresh) {
                        // Visibility 0 is `View.VISIBLE`. On a refresh the layer is left in
                        // whatever state it already has.
                        layer.setVisibility(0);
                    }
                    updateOverlay();
                }
            }
        }
    }

    /**
     * Advances the tutorial when the current step's condition holds. Type 4 needs a user action
     * with the lockbar active, outside cross mode and not dragging. Type 5 is the same but in
     * cross mode. Type 8 needs a user action with `actionDone` set.
     */
    public final void checkTutorialStep(boolean byUser) {
        if (tutorialMode) {
            GameState step = currentTutorialStep();
            if (step != null) {
                int type = step.type;
                if (type == 4) {
                    if (byUser && boardView.isLockbarActive()) {
                        BoardAnimator board = boardView;
                        if (!board.crossMode && !board.dragging) {
                            postTutorialAdvance();
                            return;
                        }
                    }
                } else if (type == 5) {
                    if (byUser && boardView.isLockbarActive()) {
                        BoardAnimator board = boardView;
                        if (board.crossMode && !board.dragging) {
                            postTutorialAdvance();
                            return;
                        }
                    }
                } else if (type == 7) {
                    // Zoom step: advances once the scale exceeds 1.25 times the tutorial's base
                    // scale. Example: base 2.0 and scale 2.6 give a ratio of 1.3, so the tutorial
                    // advances.
                    if (scale / tutorialBaseScale > 1.25F) {
                        postTutorialAdvance();
                        return;
                    }
                } else if (type == 8 && byUser && boardView.actionDone) {
                    postTutorialAdvance();
                }
            }
        }
    }

    public final void hideLockbarHints() {
        if (lockbarHintsShown) {
            // Visibility 8 is `View.GONE`. The board is redrawn and the overlay updated after the
            // layer disappears.
            findViewById(com.mimeno.jcross.R.id.lockbar_hints_layer).setVisibility(8);
            lockbarHintsShown = false;
            boardView.redraw();
            updateOverlay();
            // hints that stayed up long enough count as seen
            if (System.currentTimeMillis() > lockbarHintsTime + 1000L && !tutorialMode) {
                UApp.instance.putBoolean("lockbar_hints_shown", true);
            }
        }
    }

    /**
     * Rebuilds the items toolbar from scratch. It is cleared even when the toolbar is not
     * available, so an unavailable state leaves it empty. `batchUpdate` is held true until the end
     * so that layout runs once after all items are added.
     */
    public final void buildItemsToolbar() {
        Integer hintItemId = 10;
        Integer bonusItemId = 19;
        Toolbar toolbar = this.itemsToolbar;
        int firstSlot = 0;
        toolbar.clear(false);
        if (!isItemsToolbarAvailable()) {
            return;
        }
        this.itemsToolbar.batchUpdate = true;
        long now = System.currentTimeMillis();
        long replaceTime = UApp.instance.getLong("GUILD_LAST_REPLACE_TIME");
        long resetTime = UApp.instance.getLong("GUILD_LAST_RESET_TIME");
        long consumeTime = UApp.instance.getLong("GUILD_LAST_CONSUME_TIME");
        int secondSlot;
        int thirdSlot;
        items: {
            // The countdown branch needs three things: now is within 24 hours of the last reset,
            // now is within 24 hours of the last consume, and that consume happened before the
            // reset. Inside that window, items stay hidden for 3 hours after the last replace.
            if (now < resetTime + 86400000L && now < consumeTime + 86400000L && consumeTime < resetTime) {
                long nextReplace = replaceTime + 10800000L;
                if (now < nextReplace) {
                    // items are locked: show the countdown instead
                    String text = formatDuration(nextReplace - now);
                    TextView view = new TextView(this);
                    view.setTextColor(getResources().getColor(com.mimeno.jcross.R.color.black_text));
                    view.setTextSize(1, 16.0F);
                    view.setGravity(17);
                    view.setText(text);
                    this.itemsToolbar.addItem(-1, view, false);
                    setItemsPage(0, false);
                    // All slot statuses stay 0 here, so none of the slot buttons are added or
                    // updated later in this method.
                    secondSlot = 0;
                    thirdSlot = 0;
                    break items;
                }
            }
            BoardState state = BoardState.instance;
            state.update();
            this.itemsToolbar.addItem(-1, itemsHeadItem, false);
            firstSlot = slotStatus(1);
            secondSlot = slotStatus(2);
            thirdSlot = slotStatus(3);
            int freeHint;
            // Each flag is 1 when a free or perk-granted unit of an item is still unclaimed. These
            // units are added on top of the inventory counts.
            if (!hintTaken && freeItemsEnabled) {
                freeHint = 1;
            } else {
                freeHint = 0;
            }
            int freeBonus = !state.freeRevealTaken && freeItemsEnabled ? 1 : 0;
            int perkHint = !bonusTaken && state.hasPerk(19) ? 1 : 0;
            int perkBonus = !state.revealBonusTaken && state.hasPerk(18) ? 1 : 0;
            int perkSpecial = !state.specialBonusTaken && state.hasPerk(34) ? 1 : 0;
            // The orders of items 10, 19 and 126 decide where their merged buttons are inserted
            // among the inventory entries.
            HashMap map = BoardState.itemsById;
            int hintOrder = ((Item2) map.get(hintItemId)).order;
            int bonusOrder = ((Item2) map.get(bonusItemId)).order;
            int specialOrder = ((Item2) map.get(126)).order;
            int size = ((ArrayList) state.inventory.entries).size();
            // one extra pass with no entry flushes the pending free items
            for (int index = 0; index <= size; index++) {
                ItemEntry entry;
                if (index == size) {
                    entry = null;
                } else {
                    entry = (ItemEntry) ((ArrayList) BoardState.instance.inventory.entries).get(index);
                }
                if (entry != null) {
                    Item2 item = entry.item;
                    // Entries that are not shown in the toolbar, or that are outside group 0, are
                    // skipped before the merge checks. Pending merged buttons therefore land only
                    // in front of a shown entry, or in the final flush.
                    if (!item.inToolbar || item.group != 0) {
                        continue;
                    }
                }
                // Inserts the hint button before the first shown entry whose order is at least the
                // hint's order. Its count is the inventory count plus one per pending free or perk
                // unit. Example: 2 owned with both pending gives 4.
                if ((freeHint != 0 || perkHint != 0) && (entry == null || entry.item.order >= hintOrder)) {
                    int count = BoardState.instance.inventory.count(10);
                    if (freeHint != 0) {
                        count++;
                    }
                    if (perkHint != 0) {
                        count++;
                    }
                    this.itemsToolbar.addItem(-1, createItemButton(10, itemIcon((Item2) BoardState.itemsById.get(hintItemId)), count, true, true), false);
                    // If the entry has exactly the hint's order, it is the hint itself, already
                    // covered by the merged button, so it is skipped and not added a second time.
                    if (entry != null && entry.item.order == hintOrder) {
                        perkHint = 0;
                        freeHint = 0;
                        continue;
                    }
                    freeHint = 0;
                    perkHint = 0;
                }
                // Same merge as the hint button, applied to item 19 with its free and perk grants.
                if ((freeBonus != 0 || perkBonus != 0) && (entry == null || entry.item.order >= bonusOrder)) {
                    int count = BoardState.instance.inventory.count(19);
                    if (freeBonus != 0) {
                        count++;
                    }
                    if (perkBonus != 0) {
                        count++;
                    }
                    this.itemsToolbar.addItem(-1, createItemButton(19, itemIcon((Item2) BoardState.itemsById.get(bonusItemId)), count, true, true), false);
                    if (entry != null && entry.item.order == bonusOrder) {
                        perkBonus = 0;
                        freeBonus = 0;
                        continue;
                    }
                    freeBonus = 0;
                    perkBonus = 0;
                }
                if (perkSpecial != 0 && (entry == null || entry.item.order >= specialOrder)) {
                    // The special item's count is its inventory count plus one. Its icon is taken
                    // from item 95, not from item 126.
                    this.itemsToolbar.addItem(-1, createItemButton(126, ((Item2) BoardState.itemsById.get(95)).icon, BoardState.instance.inventory.count(126) + 1, true, true), false);
                    if (entry != null && entry.item.order == specialOrder) {
                        perkSpecial = 0;
                        continue;
                    }
                    perkSpecial = 0;
                }
                if (entry != null) {
                    Toolbar items = this.itemsToolbar;
                    Item2 item = entry.item;
                    items.addItem(-1, createItemButton(item.id, item.icon, entry.count(), false, true), false);
                }
            }
        }
        Toolbar items = this.itemsToolbar;
        // A stretching spacer pushes everything added after it to the far end of the toolbar.
        ExtraToolbarItem spacer = new ExtraToolbarItem(this);
        spacer.stretch = true;
        items.addItem(-1, spacer, false);
        // Slot status 2 or more adds the slot button, status 1 only updates the slot, and 0 does
        // nothing. The second and third slots follow the same rule.
        if (firstSlot >= 2) {
            this.itemsToolbar.addItem(-1, firstSlotItem, false);
        } else if (firstSlot == 1) {
            updateSlot(1);
        }
        BoardState state = BoardState.instance;
        boolean eventActive = state.hasActiveEvent(false);
        // An active event takes the second slot's place: the event button is added instead of
        // `secondSlotItem`, whatever that slot's status is.
        if (!eventActive && secondSlot < 2) {
            if (secondSlot == 1) {
                updateSlot(2);
            }
        } else if (eventActive) {
            (this.eventItem = createIconButton(((Item2) BoardState.itemsById.get(state.eventItemId)).icon, false)).setTint(0, -4298185, true);
            this.eventItem.setIconScale(0.66F, 0.4F, 0.5F);
            this.eventItem.setOnClickListener(new GameClickListener(this, 26));
            this.itemsToolbar.addItem(-1, this.eventItem, false);
            ToolbarItem event = this.eventItem;
            if (event != null) {
                // The overlay shows the red pause icon while the event is paused; 0 clears the
                // overlay.
                event.setOverlay(state.eventPaused ? com.mimeno.jcross.R.drawable.ic_pause_red : 0, null);
            }
            updateEventItem(true, false, false, false);
        } else {
            this.itemsToolbar.addItem(-1, secondSlotItem, false);
        }
        // An active item forces the third slot button to be added. It then shows that item's icon,
        // is disabled and gets extra padding of 3 density units on top of the standard icon
        // padding.
        boolean hasActive = hasActiveItem();
        if (!hasActive && thirdSlot < 2) {
            if (thirdSlot == 1) {
                updateSlot(3);
            }
        } else {
            this.itemsToolbar.addItem(-1, this.thirdSlotItem, false);
            if (hasActive) {
                ToolbarItem active = this.thirdSlotItem;
                active.setImageResource(((Item2) BoardState.itemsById.get(activeItemId)).icon);
                active.setEnabled(false);
                float dimension = getResources().getDimension(com.mimeno.jcross.R.dimen.tb_ico_pad);
                active.setPadding((int) (density * 3.0F + dimension));
            }
        }
        this.itemsToolbar.addItem(-1, pinItem, false);
        Toolbar finished = this.itemsToolbar;
        // Ends the batch, so the full layout and refresh run once here. The counters and buttons
        // are updated only after that.
        finished.batchUpdate = false;
        finished.layoutItems();
        this.itemsToolbar.refresh(true, false);
        BaseActivity.enableSoundFxReqByPref(this.itemsToolbar);
        // The pin button shows a delete icon while pinned and a pin icon otherwise.
        pinItem.setImageResource(pinned ? com.mimeno.jcross.R.drawable.ic_delete_blk : com.mimeno.jcross.R.drawable.ic_pin_blk);
        updateItemsButtons();
        updateItemCounters();
    }

    /**
     * Does nothing without a board view. With `resetOnStep` set, the board and the undo history
     * are reset before the next step is applied, so undo cannot reach back into an earlier step.
     */
    public final void nextTutorialStep(boolean byUser) {
        if (boardView == null) {
            return;
        }
        tutorialStep++;
        if (resetOnStep) {
            resetTutorialBoard();
            history.clear();
            historyPos = 0;
            refreshUndo(false, true);
        }
        applyTutorialStep(byUser);
    }

    public final void tryGrantExtraHints() {
        // Only for players below level 5, and only when at least 10 minutes have passed since the
        // last reward in this process.
        if (playerLevel < 5 && UApp.isExpired(UApp.instance.lastRewardTime, 600000L)) {
            long rewardTime = UApp.instance.getLong("ANY_REWARD_TIME");
            // Also requires three more things. There must be a recorded reward within the last 5
            // days. The last extra-hints time must be at least 590000 ms ago. The extra-hints
            // counter must be zero or below. The app must also allow a reward.
            if (rewardTime != 0L && !UApp.isExpired(rewardTime, 432000000L) && UApp.isExpired(UApp.instance.getLong("EXTRA_HINTS_TIME"), 590000L)
                    && UApp.instance.getCounter("EXTRA_HINTS").get() <= 0 && UApp.instance.canReward()) {
                UApp.instance.requestAction("0225=7167<");
                // Records the request time, so the 10-minute check above blocks a repeat request.
                UApp.instance.lastRewardTime = System.currentTimeMillis();
                return;
            }
        }
    }

    /**
     * Every marked cell in the grid and in both clue lists gets color -1, animation 5 and alpha
     * 0.4. The shared `CardState.animating` flag is also raised, and the board then refreshes its
     * cells.
     */
    public final void flashMarkedCells() {
        Grid grid = this.grid;
        for (CardState cell : grid.cells) {
            if (cell.marked) {
                cell.color = -1;
                cell.anim = 5;
                CardState.animating = true;
                cell.alpha = 0.4F;
            }
        }
        // Both clue lists, indices 0 and 1, are scanned in the same way as the grid cells.
        for (int i = 0; i < 2; i++) {
            for (CardState cell : grid.clues[i].cells) {
                if (cell.marked) {
                    cell.color = -1;
                    cell.anim = 5;
                    CardState.animating = true;
                    cell.alpha = 0.4F;
                }
            }
        }
        boardView.refreshCells();
    }

    public final void registerToolbar(Toolbar toolbar) {
        int homeId = toolbar.getHomeId();
        // A zero id is rejected the same way as a duplicate: both fall through to `Check.fail`.
        if (homeId != 0) {
            Integer key = homeId;
            TreeMap map = toolbarsById;
            if (map.get(key) == null) {
                map.put(homeId, toolbar);
                return;
            }
        }
        Check.fail(IndexUtil.join(homeId, "non unique toolbar id: "));
    }

    public final void postTutorialAdvance() {
        // Posting defers the advance until the current call, such as touch handling, has returned.
        // Callers never see the step change synchronously.
        getHandler().post(new ActionTask(this, 11));
    }

    /**
     * Recomputes progress and checks for a solved grid. In the tutorial, when flag 0x40 is set,
     * progress is counted in steps instead of cells. `silent` suppresses only the `onPuzzleSolved`
     * callback, and `animate` is passed to the final cell updates.
     */
    public final void updateProgress(boolean silent, boolean animate) {
        if (!inactive) {
            boolean inTutorial = this.tutorialMode;
            Grid grid = this.grid;
            int total;
            int done;
            int isSolved;
            if (inTutorial && (tutorial.flags & 0x40) != 0) {
                // tutorial progress is counted in steps
                int index = 0;
                total = 0;
                done = 0;
                while (true) {
                    GameState[] steps = tutorial.steps;
                    if (index >= steps.length) {
                        break;
                    }
                    // Only steps with a type below 40 count. Example: step types 1, 4, 45 and 7
                    // with `tutorialStep` 1 give total 3 and done 2.
                    if (steps[index].type < 40) {
                        total++;
                        if (index <= tutorialStep) {
                            done++;
                        }
                    }
                    index++;
                }
                // Step-based progress never marks the puzzle solved; only a type 1 step can do
                // that further down.
                isSolved = 0;
            } else {
                CardState[] cells = grid.cells;
                total = 0;
                done = 0;
                isSolved = 1;
                for (CardState cell : cells) {
                    byte solution = cell.solution;
                    // Total counts the cells that have a non-zero solution. Done counts the cells
                    // whose state is positive; a negative state is clamped to 0 and counts as
                    // empty.
                    if (solution != 0) {
                        total++;
                    }
                    byte state = cell.state;
                    if ((state <= -1 ? (byte) 0 : state) != 0) {
                        done++;
                    }
                    if (state <= -1) {
                        state = 0;
                    }
                    // The grid is solved only when every cell's clamped state equals its solution,
                    // so any negative state matches only a zero solution.
                    if (state != solution) {
                        isSolved = 0;
                    }
                }
                if (!this.tutorialMode) {
                    BaseGame game = this.game;
                    int hinted;
                    boolean hintedMostly;
                    // Marks the game as mostly hinted when all of these hold: it is not a
                    // `UserResourceEntry`, done is at least 10, hintCells is at least 10, and
                    // hint, check and auto cells together cover at least 80 percent of done.
                    // Example: done 50 needs at least 40.
                    if (!(game instanceof UserResourceEntry) && done >= 10 && (hinted = this.hintCells) >= 10 && hinted + checkCells + autoCells >= done * 80 / 100) {
                        hintedMostly = true;
                    } else {
                        hintedMostly = false;
                    }
                    // The saved percent is capped at 99, so it never reads 100 from this call.
                    // Zero total gives 0 instead of dividing by zero.
                    int percent = total == 0 ? 0 : Math.min(done * 100 / total, 99);
                    this.game.setProgress(percent, hintedMostly);
                }
            }
            float progress;
            if (total == 0) {
                progress = 0.0F;
            } else {
                // The bar fraction is capped at 1 and is 0 when total is 0. The text below is also
                // capped at 99 percent.
                progress = Math.min((float) done / total, 1.0F);
            }
            progressBar.setProgr(progress);
            TextView view = progressText;
            if (view != null) {
                view.setText(String.valueOf(Math.min((int) (progress * 100.0F), 99)) + "%");
            }
            GameState step;
            int finishCells;
            // A tutorial step of type 1 counts as solved. `finishCells` 0 then leaves the cells
            // untouched at completion.
            if (this.tutorialMode && isSolved == 0 && (step = currentTutorialStep()) != null && step.type == 1) {
                finishCells = 0;
                isSolved = 1;
            } else {
                finishCells = 1;
            }
            // `silentUpdate` suppresses the dirty flags for one call only, because it is cleared
            // right after.
            if (!silentUpdate) {
                dirtyFlags |= 0x40010;
            }
            silentUpdate = false;
            if (isSolved != 0) {
                solved = true;
                // Own cells are the solution cells not filled by check or auto, floored at 0.
                // Mostly hinted here means hint cells cover at least half of done.
                ownCells = Math.max(total - checkCells - autoCells, 0);
                mostlyHinted = this.hintCells >= done * 50 / 100;
                // The completion sequence runs at most once, because `completed` guards it. The
                // `solved` flag, however, is set again on every solved recomputation.
                if (!finishing && !completed) {
                    if (!silent) {
                        onPuzzleSolved();
                    }
                    if (!this.tutorialMode) {
                        saveSolved();
                    }
                    // With `skipCompletion` set, `completed` stays false and `finishSolved` takes
                    // over, so the panel and effects below never run.
                    if (skipCompletion) {
                        completionShown = false;
                        completed = false;
                        finishSolved();
                        return;
                    }
                    completed = true;
                    completionShown = true;
                    if (finishCells != 0) {
                        for (CardState cell : grid.cells) {
                            // Empty and crossed cells are set to -1 so the finished picture shows
                            // no leftover marks.
                            if (cell.state == 0 || cell.isCrossed()) {
                                cell.setState(-1, false, animate);
                            }
                        }
                        boardView.clearSelection(false);
                        boardView.stopAnimations();
                    }
                    autoCrossPending = false;
                    autoCheckPending = false;
                    setFinishedLayout(true, false);
                    refreshSolvedState();
                    refreshToolbars(false, true);
                    setControlsEnabled(false, false);
                    View panel = findViewById(com.mimeno.jcross.R.id.frame_continue);
                    // The continue panel slides up from its own height to its place over 300 ms
                    // before becoming visible.
                    Animation animation = new TranslateAnimation(0.0F, 0.0F, panel.getHeight(), 0.0F);
                    animation.setDuration(300L);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    panel.startAnimation(animation);
                    panel.setVisibility(0);
                    if (CardState.effectsEnabled) {
                        // When effects are enabled, an extra action is posted one second after
                        // completion.
                        getHandler().postDelayed(new ActionTask(this, 1), 1000L);
                    }
                    boardView.redraw();
                }
            }
        }
    }

    /**
     * Debounces progress checks, and does nothing once inactive or completed. A check is posted
     * 850 ms ahead only when the previous call came more than 100 ms earlier. Example: calls at 0,
     * 50 and 120 ms post only at 0, since each call pushes the threshold 100 ms further.
     */
    public final void scheduleProgressCheck(boolean full) {
        if (!inactive && !completed) {
            if (full) {
                // A full request is recorded even when no new check is posted.
                checkRequest = 1;
            }
            long now = System.currentTimeMillis();
            if (now > nextProgressCheckTime) {
                Handler handler = getHandler();
                ActionTask task = progressCheckTask;
                handler.removeCallbacks(task);
                getHandler().postDelayed(task, 850L);
            }
            nextProgressCheckTime = now + 100L;
        }
    }

    /**
     * Highlights the item and picks its toolbar's default item, unless that toolbar is fixed. The
     * tools, marks and extra toolbars map their slot setting through `MathUtil2.slotIndex`. The
     * bottom toolbar has no slot, so its slot is -1.
     */
    public final void selectToolbarItem(ToolbarItem item) {
        selectedItem = item;
        item.setHighlight(true, false);
        defaultItem = null;
        Toolbar parentToolbar = item.getParentToolbar();
        if (parentToolbar != null) {
            int slot;
            if (parentToolbar == toolsToolbar) {
                slot = MathUtil2.slotIndex(toolsSlot);
                if (!toolsToolbarFixed) {
                    defaultItem = toolsDefaultItem;
                }
            } else if (parentToolbar == marksToolbar) {
                slot = MathUtil2.slotIndex(marksSlot);
                if (!marksToolbarFixed) {
                    defaultItem = marksDefaultItem;
                }
            } else if (parentToolbar == extraToolbar) {
                slot = MathUtil2.slotIndex(extraSlot);
                if (!extraToolbarFixed) {
                    defaultItem = extraDefaultItem;
                }
            } else {
                if (parentToolbar == bottomToolbar && !bottomToolbarFixed) {
                    defaultItem = bottomDefaultItem;
                }
                slot = -1;
            }
            if (defaultItem != null) {
                ToolbarItem selected = selectedItem;
                // When the selected item is checked and its user index equals the toolbar slot,
                // the default item gets `setHighlight(true, false)`. In every other case it gets
                // `setHighlight(true, true)`.
                if (selected.checked && slot != -1 && selected.getUserInd() == slot) {
                    defaultItem.setHighlight(true, false);
                    return;
                }
                defaultItem.setHighlight(true, true);
            }
        }
    }

    public final void showEraserHint() {
        // Shown only on an active, unfinished puzzle with a colored background, outside the
        // tutorial. It also requires that no eraser hint is currently held and that the shown flag
        // is not yet stored.
        if (!inactive && !completed && game.hasColoredBackground() && !tutorialMode && eraserHint == null && !UApp.instance.getBoolean("GAME_ERASER_HINT_SHOWN", false)) {
            // The message is the colored-background sentence and a full stop, then a newline, then
            // the long-tap eraser tip and a final full stop.
            String text = MathUtil2.startBuilder(getString(com.mimeno.jcross.R.string.puzzle_colored_background))
                    .append(getString(com.mimeno.jcross.R.string.full_stop)).append("\n").toString();
            String withTip = new StringBuilder(text).append(getString(com.mimeno.jcross.R.string.long_tap_eraser_to_edit))
                    .toString();
            String message = new StringBuilder(withTip).append(getString(com.mimeno.jcross.R.string.full_stop)).toString();
            BottomDialog hint = new BottomDialog(rootLayout, message);
            hint.icon = hint.anchor.getResources().getDrawable(com.mimeno.jcross.R.drawable.ic_erase);
            // Keeping the dialog in `eraserHint` blocks a second hint while this one is held.
            eraserHint = hint;
            hint.setButton(com.mimeno.jcross.R.string.Ok, new ActionClickListener2(1));
            showPopupHint(eraserHintDismissListener);
        }
    }
}
