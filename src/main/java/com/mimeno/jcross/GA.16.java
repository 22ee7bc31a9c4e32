/*
 * Runs the main screen of a grid puzzle game, turning toolbar, palette and menu clicks into
 * changes of the current drawing mode, the selected color and the cell states held in gameState2.
 * Most click handlers first call resumeIfPending or restoreBoard, then hideOverlays, then set
 * currentMode2 (falling back to defaultMode) and store it through saveDrawMode, so these fields
 * work as one shared state. The board view is refreshed after cell changes, and updateCellFlags
 * marks clues whose cells are filled. It also runs a timed demo and a separate life mode, imports
 * a background image, and builds the themes and toolbar dialogs.
 */
package com.mimeno.jcross;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.views.BitmapSpinner;
import com.mimeno.views.PaletteBtn;
import com.mimeno.views.ShimmerButton;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import unnamed.ActionClickListener;
import unnamed.ActionTask;
import unnamed.AtomicHelperBase;
import unnamed.BackgroundModeCallback;
import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.BoardAnimator;
import unnamed.BoardState;
import unnamed.CardState;
import unnamed.Cell;
import unnamed.ColorPreset;
import unnamed.CommonUtils;
import unnamed.CustomDialog;
import unnamed.DelegatingAdapter;
import unnamed.DelegatingHolder;
import unnamed.DismissActionListener;
import unnamed.DismissListener2;
import unnamed.GameClickListener;
import unnamed.GameState;
import unnamed.Grid;
import unnamed.GridLine;
import unnamed.HintFinder;
import unnamed.HintResult;
import unnamed.MathUtil2;
import unnamed.PaletteClickListener;
import unnamed.PaletteColorSlot;
import unnamed.ThemeClickListener;
import unnamed.ThemeDialog;
import unnamed.ThemeSpinnerListener;
import unnamed.ToolsMenuClickListener;

public class GA extends BaseActivity {
    /**
     * The same value 4 is also written as a literal to currentMode2 in selectTool when context is
     * true, and refreshModeButtons compares against this constant to decide whether the pencil and
     * anchor items are shown.
     */
    private static final int MODE_PENCIL = 4;
    public boolean hintsEnabled;
    public boolean cellSelectPending;
    public boolean nightMode;
    public ToolbarItem hintItem;
    public boolean gameLoaded;
    public int fontSize;
    public float sideMargin;
    public boolean eraserHidden;
    public boolean busy;
    public boolean blockToolbarExpanded;
    public ToolbarItem anchorItem;
    public boolean autoFill;
    public BoardAnimator boardView;
    public LinearLayout bottomBar;
    public boolean drawToolbarExpanded;
    public View rootView;
    public RelativeLayout mainLayout;
    public LinearLayout leftPanel;
    public ToolbarItem cursorItem;
    public long backgroundImageTime;
    public LinearLayout rightPanel;
    public ToolbarItem hintIcon;
    public boolean exitRequested;
    public ToolbarItem listItem;
    public int activeToolIndex;
    public ToolbarItem fillItem;
    public int historyIndex;
    public boolean isErrorShown;
    public boolean compactMode;
    public int cellPadding;
    public boolean demoRunning;
    public int hintMode;
    public HintResult audioController;
    public long demoStartTime;
    public boolean isGameOver;
    public boolean isRecording;
    public boolean autoHide;
    public int lives;
    public boolean autoSave;
    public Toolbar bottomToolbar;
    public ArrayList candidateList;
    public BaseGame gameState;
    public boolean dirty;
    public boolean gameStarted;
    public Toolbar bottomToolbar2;
    public ToolbarItem checkItem6;
    public boolean editMode;
    public ToolbarItem menuItem;
    public Toolbar toolbarLeft;
    public ToolbarItem pencilItem;
    public float baseScale;
    public ToolbarItem checkItem7;
    public ToolbarItem fillItem2;
    public boolean historyDirty;
    public boolean crossOutNumbers;
    public long startTime2;
    public ToolbarItem menuItem2;
    public float zoomLevel;
    public ToolbarItem clearAllItem;
    public int flagBits;
    public boolean colorBlindMode;
    public float cellWidth;
    public ToolbarItem clearItem;
    public int currentMode2;
    public float angleStep;
    public boolean inventoryOpen;
    public int defaultMode;
    public int activeIndex;
    public boolean autoFill3;
    public int colOffset;
    public float density;
    public int bottomSlotIndex;
    public boolean barsVisible;
    public float scrollX;
    public boolean crossOutCompleteLine;
    public float scrollY;
    public boolean isReadOnly;
    public boolean isProgressHidden;
    public int historyMax;
    public boolean animating;
    /**
     * backupBoard and nightTheme are copied into a ThemeDialog as its day and night themes each
     * time the palette dialog opens.
     */
    public final GameState backupBoard = new GameState();
    public final GameState nightTheme = new GameState();
    public final Object lock = new Object();
    /**
     * Holds the cells and the two lines of clues that the demo, life, mode-button and clue-flag
     * code all read and write.
     */
    public final Grid gameState2 = new Grid();
    public long lastMoveTime = 0L;
    public boolean cursorModeOn = false;
    public final ToolbarItem[] toolbarItems = new ToolbarItem[8];
    public final int[] cellBuffer = new int[8];
    /**
     * Posted 400 ms after a demo starts and removed in stopDemo, so it must be cancelled before
     * the demo state is cleared.
     */
    public final ActionTask demoTimeout = new ActionTask(this, 12);

    /**
     * When the color changes, the previous slot is looked up before activeToolIndex is
     * overwritten, because findPalette searches by index; the new button is drawn selected first
     * and the old one is deselected, unless no slot matches the old index.
     */
    public final void selectTool(PaletteColorSlot slot, boolean forced, boolean context) {
        boolean isSameTool;

        if (activeToolIndex != slot.color) {
            isSameTool = false;
            PaletteColorSlot prev = findPalette(activeToolIndex);
            activeToolIndex = slot.color;
            slot.button.updateState(true, true);
            if (prev != null) {
                prev.button.updateState(false, true);
            }
        } else {
            isSameTool = true;
        }

        // The mode is left alone only when context is false or the mode is already 4, forced is
        // false or the mode is 1 or 2, and isPuzzleMode() is true; then only handlePendingMode
        // runs. Every other path sets mode 4 for a context pick or defaultMode otherwise, and
        // passes isSameTool to saveDrawMode.
        if (!context || currentMode2 == 4) {
            if (forced && currentMode2 != 1 && currentMode2 != 2) {
                currentMode2 = context ? 4 : defaultMode;
                saveDrawMode(false, context, isSameTool, false);
            } else if (isPuzzleMode()) {
                handlePendingMode();
            } else {
                currentMode2 = context ? 4 : defaultMode;
                saveDrawMode(false, context, isSameTool, false);
            }
        } else {
            currentMode2 = context ? 4 : defaultMode;
            saveDrawMode(false, context, isSameTool, false);
        }

        // Overlays are hidden on every path, including the one that leaves the mode unchanged.
        hideOverlays(true);
    }

    public final void refreshModeButtons() {

        // Mode buttons are not updated while the editor is active.
        if (this.editMode)
            return;

        int uiState;
        int icon;

        // Initial icon selection based on UI state
        if (this.isErrorShown) {
            icon = R.drawable.ic_set_mark;
        } else {
            icon = R.drawable.ic_set_dot;
        }

        // Override icon based on current mode
        int mode = this.currentMode2;

        // Each of modes 8 to 14 maps to one negative cell state to search for; for example mode 12
        // looks for cells whose currentState is -27. The secondary tool uses -33 as a marker
        // meaning any cell whose isValidState() is true.
        if (mode == 8) {
            uiState = -30;
            icon = R.drawable.ic_set_slash; // Icon for mode 8
        } else if (mode == 12) {
            uiState = -27;
            icon = R.drawable.ic_set_a; // Icon for mode 12
        } else if (mode == 13) {
            uiState = -28;
            icon = R.drawable.ic_set_b; // Icon for mode 13
        } else if (mode == 14) {
            uiState = -29;
            icon = R.drawable.ic_set_c; // Icon for mode 14
        } else if (mode == 9) {
            uiState = -24;
            icon = R.drawable.ic_set_l0; // Icon for mode 9
        } else if (mode == 10) {
            uiState = -25;
            icon = R.drawable.ic_set_l1; // Icon for mode 10
        } else if (mode == 11) {
            uiState = -26;
            icon = R.drawable.ic_set_l2; // Icon for mode 11
        } else if (isSecondaryTool(mode)) {
            icon = R.drawable.ic_set_arrow_lr; // Generic secondary tool icon
            uiState = -33;
        } else {
            uiState = -2;
        }

        // Determine whether any cell has a matching state
        boolean hasMatchingState = false;
        CardState[] cells = this.gameState2.cells;
        int i = 0;
        int cellCount = cells.length;

        while (i < cellCount) {
            CardState cell = cells[i];
            boolean match;

            if (uiState == -33) {
                match = cell.isValidState();
            } else if (uiState != -2) {
                match = cell.currentState == (byte) uiState;
            } else {
                // For the fallback the range is -17 to -2 inclusive: a state of -5 matches, while
                // -1 and -18 do not.
                match = cell.currentState <= -2 && cell.currentState > -18;
            }
            // The search stops at the first match, so a button is enabled when at least one cell
            // holds that state; with no cells every button is disabled.
            if (match) {
                hasMatchingState = true;
                break;
            }
            ++i;
        }
        // Toolbar elements visibility logic
        boolean penVisible = currentMode2 == MODE_PENCIL || isPrimaryTool(currentMode2);
        // The anchor item follows the pencil rule but is also shown in mode 8.
        boolean anchorVisible = currentMode2 == MODE_PENCIL || currentMode2 == 8 || isPrimaryTool(currentMode2);

        // Update visibility of toolbar buttons
        if (penVisible) {
            // Icon and enabled state are written only to visible items, while fillItem2 is always
            // updated.
            this.pencilItem.setImageResource(icon);
            this.pencilItem.setEnabled(hasMatchingState);
        }
        if (anchorVisible) {
            this.checkItem7.setImageResource(icon);
            this.checkItem7.setEnabled(hasMatchingState);
        }

        this.fillItem2.setImageResource(icon);
        this.fillItem2.setEnabled(hasMatchingState);
        this.pencilItem.setVisibility(penVisible ? View.VISIBLE : View.GONE);
        this.checkItem7.setVisibility(anchorVisible ? View.VISIBLE : View.GONE);
    }

    public final void stopDemo() {
        // Returns at once when no demo runs, so callers can invoke it without checking first.
        if (!demoRunning) return;
        demoRunning = false;
        getHandler().removeCallbacks(demoTimeout);

        for (CardState card : gameState2.cells) {
            // Cells left at state 0 by the demo are turned back to -1 without the other setState
            // options.
            if (card.currentState == 0) card.setState(-1, false, true);
        }
        boardView.refreshHandles();

        if (demoStartTime != 0)
            System.currentTimeMillis();
    }

    public final boolean canEditBoard() {
        // Board editing needs play mode, a puzzle that is not read-only and the dirty5 flag of the
        // shared BoardState.
        return !editMode && !isReadOnly && BoardState.instance.dirty5;
    }

    public final void selectListItem(int p12) {
        // Out-of-range indexes, a missing list or an uncolored grid are ignored; a valid pick goes
        // through selectTool with forced and context both false.
        if (gameState2.colored && candidateList != null && p12 < candidateList.size())
            selectTool((PaletteColorSlot) candidateList.get(p12), false, false);
    }

    /**
     * Returns true when any clue's crossedOut flag changed. With force false a call can only clear
     * crossedOut on clues that are no longer satisfied; setting it, and the highlight that goes
     * with it, needs force.
     */
    public final boolean updateCellFlags(boolean force, boolean animate) {
        boolean changed = false;
        boolean triggerHint = false;

        // Animation is dropped when animations are off or a hint animation is already running,
        // that is when hintIndex is not zero.
        if (!CardState.animationsEnabled || boardView.hintIndex != 0) {
            animate = false;
        }

        for (int axis = 0; axis < 2; axis++) {
            GridLine line = gameState2.lines[axis];
            for (int j = 0; j < line.count; j++) {
                Cell cell = line.clues[j];
                boolean isWin = false;
                int requiredRun = cell.numbers.length;

                // Clues with no numbers or marked ignored are never satisfied, so they get
                // uncrossed.
                if (requiredRun != 0 && !cell.ignored) {
                    isWin = true;
                    for (int k = 0; k < requiredRun; k++) {
                        // Checks the last requiredRun rows of column j; with depth 5, count 10 and
                        // requiredRun 2, clue 3 reads cells 33 and 43, and both must be in state
                        // 0.
                        int cellIndex = (line.depth - requiredRun + k) * line.count + j;
                        if (line.cells[cellIndex].currentState != 0) {
                            isWin = false;
                            break;
                        }
                    }
                }

                // Clearing every highlight first leaves only the clues crossed out during this
                // call highlighted.
                if (animate) {
                    cell.highlight = false;
                }
                if (force || !isWin) {
                    if (cell.crossedOut != isWin) {
                        cell.crossedOut = isWin;
                        changed = true;
                        if (isWin) {
                            cell.highlight = true;
                            triggerHint = true;
                        }
                    }
                }
            }
        }

        if (triggerHint && animate) {
            // Setting hintIndex to 400 starts the highlight animation on the board view.
            boardView.hintIndex = 400;
        }

        return changed;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request 10029 with an OK result and an intent.
        if (requestCode == 10029) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean cached = hasSavedFile();
                // An existing saved file is reused only when its modification time differs from
                // backgroundImageTime; otherwise the picked image is decoded again.
                if (cached) {
                    File image = getBackImageFile();
                    cached = image != null && this.backgroundImageTime != image.lastModified();
                }
                if (!cached) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Decoded with limits of 512 and 512 and written to the background file as
                        // JPEG at quality 90.
                        Bitmap scaledBitmap = AtomicHelperBase.decodeScaledBitmap(null, this, uri, 512, 512);
                        if (scaledBitmap != null) {
                            File tempFile = getBackImageFile();
                            if (tempFile != null) {
                                try {
                                    tempFile.createNewFile();
                                    FileOutputStream outStream = new FileOutputStream(tempFile);
                                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                                    outStream.close();
                                    cached = true;
                                } catch (IOException e) {
                                    // A failed write deletes the partial file and leaves cached
                                    // false, which leads to the toast below.
                                    tempFile.delete();
                                }
                            }
                        }
                    }
                }
                // Without a stored image the user is told to try another picker and no dialog is
                // shown.
                if (!cached) {
                    UApp.showToast(this, "Import failed, please try other app to pick image", true);
                    return;
                }
                CustomDialog dialog = new CustomDialog(this);
                dialog.setTitleRes(R.string.background_image);
                String[] menuOptions = getResources().getStringArray(R.array.background_mode);
                BackgroundModeCallback selectionCallback = new BackgroundModeCallback(this);
                dialog.makeButtonsVertical();
                int i8 = 0;
                // One vertical button per background_mode entry, each listener carrying its index
                // so the callback knows which option was chosen.
                while (i8 < menuOptions.length) {
                    dialog.addButton(menuOptions[i8], 0, true, new PaletteClickListener(dialog, selectionCallback, i8, 2));
                    i8++;
                }
                dialog.show(false);
                return;
            }
        }
    }

    // Handles block toolbar button click
    public void onClickBlockEx(View view) {
        resumeIfPending();

        // When the block toolbar holds more than one item, including the one for the current mode,
        // a click toggles its expansion unless handlePendingMode() reports it consumed the click.
        if (bottomToolbar.getElementsCount() > 1 &&
                bottomToolbar.findItemById(MathUtil2.toItemId(currentMode2)) != null) {
            if (!handlePendingMode()) {
                setToolbarVisible(view, !blockToolbarExpanded);
            }
            return;
        }

        // Otherwise the click resets the mode to defaultMode and stores it with isSameTool true.
        hideOverlays(true);
        currentMode2 = defaultMode;
        saveDrawMode(false, false, true, false);
    }

    // Handles back button
    public void onClickCompBack(View view) {
        // Exiting is allowed only when animating is set and a game is loaded.
        if (animating && gameLoaded) {
            exitPuzzle(false);
        }
    }

    // Handles demo button
    public void onClickCompDemo(View view) {
        // No demo can start before the game is loaded or once life mode has set isGameOver.
        if (!animating || !gameLoaded || isGameOver) return;
        // A running demo is stopped first, which cancels its pending step and turns leftover 0
        // cells back to -1 before the grid is reset below.
        if (demoRunning) stopDemo();
        if (demoRunning || isGameOver) return;

        demoRunning = true;
        demoStartTime = 0;

        gameState2.reset();
        boardView.scroller.stop();
        boardView.isEditing = true;
        boardView.layoutBoard();

        Handler handler = getHandler();
        handler.removeCallbacks(demoTimeout);

        flagBits |= 0x80010;

        // The hint finder is run once only to find where to scroll. Its bounds are reduced to
        // their top-left point, so the view scrolls to that point rather than the whole area, and
        // the result is dropped afterwards.
        HintFinder hintFinder = new HintFinder();
        audioController = new HintResult();
        hintFinder.find(true, false, false, false, false, 0, gameState2, audioController);
        audioController.bounds.right = audioController.bounds.left;
        audioController.bounds.bottom = audioController.bounds.top;
        boardView.scrollIntoView(audioController.bounds, true);
        audioController = null;

        boardView.refreshHud();
        // The first demo step runs 400 ms later through demoTimeout.
        getHandler().postDelayed(demoTimeout, 400L);
    }

    // Handles life button
    public void onClickCompLife(View view) {
        // Works only when animating is set and a game is loaded; any demo is stopped before the
        // cells are rewritten.
        if (!animating || !gameLoaded) return;

        stopDemo();

        Grid grid = gameState2;
        for (CardState cell : grid.cells) {
            // Each cell returns to its firstState, or to -1 when firstState is 0, and pendingState
            // is synced so no change stays pending.
            cell.setState(cell.firstState == 0 ? (byte) -1 : cell.firstState, false, false);
            cell.pendingState = cell.currentState;
        }

        // The first entry into life mode also refreshes the grid, copies the life button's text
        // size to the restart button, disables the demo button and logs the event; later clicks
        // skip this because isGameOver is already set.
        if (!isGameOver) {
            grid.refreshState();
            boardView.isEditing = true;

            TextView restartBtn = (TextView) findViewById(R.id.btnCompRestart);
            TextView lifeBtn = (TextView) findViewById(R.id.btnCompLife);

            restartBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, lifeBtn.getTextSize());
            findViewById(R.id.btnCompDemo).setEnabled(false);
            UApp.app.logEvent("open_life");
        }

        isRecording = true;
        isGameOver = true;
        lives = 1;
        updateRestartButton();
        boardView.refreshHud();
    }

    // Handles restart or wiki link based on game state
    public void onClickCompRestart(View view) {
        // In life mode the restart button opens the link instead; any exception, such as no app
        // handling the intent, is ignored.
        if (isGameOver) {
            try {
                String url = getString(R.string.life_wiki_link);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
            }
            return;
        }

        if (animating && gameLoaded) {
            // Read-only puzzles skip the restart question and call hideOpenComplete instead.
            if (isReadOnly) {
                hideOpenComplete();
                return;
            }

            CustomDialog dialog = new CustomDialog(this);
            dialog.setTitleRes(R.string.ask_restart);
            dialog.addButtonRes(R.string.Cancel, null);
            // Only the OK button carries an action, so Cancel just closes the dialog.
            dialog.addButtonRes(R.string.Ok, new GameClickListener(this, 0));
            dialog.show(true);
        }
    }

    // Handles showing dialog with result
    public void onClickCompResult(View view) {
        if (animating && gameLoaded) {
            showDialog(true);
        }
    }

    // Handles continue button
    public void onClickContinue(View view) {
        // Acts once per pending selection: the flag is cleared and the shimmer removed before the
        // follow-up task is scheduled.
        if (!cellSelectPending) return;

        cellSelectPending = false;

        ShimmerButton btn = (ShimmerButton) findViewById(R.id.btnContinue);
        btn.setShimmer(null);

        if (animating) {
            // The follow-up task is posted 200 ms later only while animating is set.
            getHandler().postDelayed(new ActionTask(this, 2), 200L);
        }
    }

    // Handles conversion to block type
    public void onClickConv2Block(View view) {
        applyTool(1);
    }

    // Handles conversion to cross type
    public void onClickConv2Cross(View view) {
        applyTool(0);
    }

    // Handles conversion to empty/clear state
    public void onClickConv2Empty(View view) {
        // The values 1, 0 and -1 passed to applyTool select block, cross and empty.
        applyTool(-1);
    }

    // Handles cursor mode toggle
    public void onClickCursor(View view) {
        // Ignored while animating; restoreBoard runs before the toggle.
        if (animating) return;

        restoreBoard();
        cursorModeOn = !cursorModeOn;

        // Read-only puzzles toggle the cursor without saving the preference.
        if (!isReadOnly) {
            UApp.app.putPrefBoolean("show_cursor", cursorModeOn);
        }

        // A click from the bottom toolbar also hides the top bar.
        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }

        updateCursorMode();
    }

    // Handles tool expansion/collapse
    public void onClickDrawToolEx(View view) {
        resumeIfPending();
        resumeIfPending(); // Possibly intentional duplicate

        // If the secondary toolbar holds an item for colOffset, the click toggles that toolbar;
        // otherwise the tool at bottomSlotIndex is applied directly.
        if (bottomToolbar2.findItemById(MathUtil2.toItemId(colOffset)) != null) {
            setSecondaryToolbarVisible(view, !drawToolbarExpanded);
            return;
        }

        hideOverlays(true);
        setDrawTool(bottomSlotIndex);
    }

    // Handles selection of drawing tool
    public void onClickDrawToolItem(View view) {
        if (!(view instanceof ToolbarItem)) return;

        ToolbarItem item = (ToolbarItem) view;
        // The item's user index is mapped through MathUtil2.values(9) to a tool index.
        int toolIndex = MathUtil2.values(9)[item.getUserInd()];

        if (toolIndex != 1) {
            resumeIfPending();
        }

        // Choosing tool 1 while dirty is set only clears dirty and refreshes the stylus button,
        // without switching tools; resumeIfPending is also skipped for tool 1.
        if (toolIndex == 1 && dirty) {
            dirty = false;
            updateStylusButton();
            return;
        }

        hideOverlays(true);

        if (isBottomToolbarItem(item)) {
            setTopBarShown(false, false);
        }

        setDrawTool(toolIndex);
    }

    public void onClickEdProps(View view) {
        // Works only in edit mode; restoreBoard runs before the properties dialog opens.
        if (!editMode) return;

        restoreBoard();
        BaseGame gameState = this.gameState;
        DelegatingHolder holder = new DelegatingHolder(13, this);

        AtomicHelperBase.showMapPropsDialog(this, gameState, gameState2, holder);

        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }
    }

    public void onClickEdSave(View view) {
        if (!editMode) return;

        // When cellPadding equals historyIndex the game is saved directly; otherwise solve(false,
        // ...) runs first with a ColorPreset callback.
        if (cellPadding == historyIndex) {
            saveGame(null);
        } else {
            solve(false, new ColorPreset(this, 21, null));
        }

        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }
    }

    public void onClickEdSolve(View view) {
        if (!editMode) return;

        restoreBoard();

        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }

        // Here solve is called with true and the result goes to the adapter callback.
        solve(true, new DelegatingAdapter(11, this));
    }

    public void onClickEdTbMenu(View view) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View menuLayout = inflater.inflate(R.layout.menu_custom_tb, null);

        BaseActivity.enableSoundFxReqByPref(menuLayout);

        CheckBox compactCheckbox;
        Dialog dialog = new Dialog(this);
        CustomDialog.setupDialog(dialog, true, true);
        dialog.setContentView(menuLayout);
        compactCheckbox = (CheckBox) menuLayout.findViewById(R.id.chkCompact);

        // The checkbox starts from compactMode; both listeners receive the dialog, so either
        // action can close it.
        compactCheckbox.setChecked(this.compactMode);
        compactCheckbox.setOnClickListener(new ToolsMenuClickListener(this, dialog, 8));

        menuLayout.findViewById(R.id.resetToDefault)
                .setOnClickListener(new ToolsMenuClickListener(this, dialog, 9));

        dialog.show();
    }

    public void onClickEdTbOk(View view) {
        // Finishing the toolbar edit happens only when autoHide is set.
        if (autoHide) {
            finishToolbarEdit();
        }
    }

    // Handles click to set erase mode
    public void onClickErase(View view) {
        resumeIfPending();

        int previousMode = currentMode2;
        callClickSetModeErase(checkItem6);

        long currentTime = System.currentTimeMillis();
        // Detects a double tap: with a colored grid, a mode unchanged by the erase call and taps
        // within 800 ms, the picker opens. A tap at 1000 then at 1500 opens it, since 1800 is
        // greater than 1500.
        boolean shouldShowPicker = (gameState2.colored) &&
                (previousMode == currentMode2) &&
                (startTime2 + 800L > currentTime);

        if (shouldShowPicker) {
            showColorPicker(null, true);
            // Resetting to 0 keeps a third quick tap from opening the picker again.
            startTime2 = 0;
            return;
        }
        startTime2 = currentTime;
    }

    public void onClickExpandToolbar(View view) {
        animateSidePanel(true, false);
    }

    // Handles opening help menu
    public void onClickHelp(View view) {
        // Do nothing while animating or when inactive
        if (animating || !isInForeground()) {
            return;
        }

        restoreBoard();

        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }

        showGameRules(false);
    }

    // Handles inventory button
    public void onClickInventory(View view) {
        resumeIfPending();
        // Toggles the inventory panel from its current open state.
        setPanelVisible(!inventoryOpen, true);
    }

    // Handles lamp button for hint mode
    public void onClickLamp(View view) {
        // The view may be null when this is called from code, and unlike other handlers it shows
        // the top bar rather than hiding it.
        if (view != null && isBottomToolbarItem(view)) {
            setTopBarShown(true, false);
        }
        showHintsDialog(false);
    }

    // Handles menu button
    public void onClickMenu(View view) {
        restoreBoard();
        resumeIfPending();
        // Toggles the top bar, using eraserHidden as its current state.
        setTopBarShown(!eraserHidden, true);
    }

    // Handles showing color palette popup dialog
    public void onClickPalette(View view) {
        restoreBoard();

        ThemeDialog themeDialog = new ThemeDialog(this);
        themeDialog.nightMode = nightMode;
        // The dialog edits copies, so the activity's themes are only changed by the dialog's own
        // save and close actions.
        themeDialog.dayTheme.copyFrom(backupBoard, true);
        themeDialog.nightTheme.copyFrom(nightTheme, true);

        String userDayTheme = UApp.app.getPrefString("THEME_DAY_USER", null);
        if (!CommonUtils.isNullOrEmpty(userDayTheme)) {
            GameState tempTheme = new GameState();
            // A user theme from preferences is set only when it parses; a missing, empty or bad
            // string leaves the field unset.
            if (tempTheme.parse(userDayTheme)) themeDialog.userDayTheme = tempTheme;
        }

        String userNightTheme = UApp.app.getPrefString("THEME_NIGHT_USER", null);
        if (!CommonUtils.isNullOrEmpty(userNightTheme)) {
            GameState tempTheme = new GameState();
            if (tempTheme.parse(userNightTheme)) themeDialog.userNightTheme = tempTheme;
        }

        Dialog dialog = new Dialog(this);
        CustomDialog.setupDialog(dialog, true, true);
        // Dimming is cleared so the board stays visible behind the themes dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        themeDialog.rootView = (ViewGroup) inflater.inflate(R.layout.dlg_themes, null);

        themeDialog.bindViews();
        themeDialog.refreshColors(false);

        ImageView dayNightBtn = (ImageView) themeDialog.rootView.findViewById(R.id.btnDayNight);

        // Apply animation if night mode is enabled
        if (nightMode) {
            // Rotating from 180 to 180 degrees with zero duration and fill applied draws the
            // button turned half way at once in night mode.
            Animation rotation = new RotateAnimation(180f, 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setFillAfter(true);
            rotation.setFillEnabled(true);
            rotation.setFillBefore(true);
            rotation.setDuration(0);
            dayNightBtn.startAnimation(rotation);
        }

        dayNightBtn.setOnClickListener(new ActionClickListener(themeDialog, 15, dayNightBtn));

        themeDialog.refreshBlockColors(false);
        themeDialog.refreshCrossColors(false);
        themeDialog.refreshCrossNumType();

        themeDialog.rootView.findViewById(R.id.tapCrossNumType).setOnClickListener(
                new ThemeClickListener(themeDialog, 0));

        BitmapSpinner blockSpinner = (BitmapSpinner) themeDialog.rootView.findViewById(R.id.spinnerBlock);
        blockSpinner.setBackgroundDrawable(PaletteBtn.createPaperBackground(this));

        // Item height is 1.1 times the color_tb_h dimension; border and padding are 1 and 5 scaled
        // by density.
        blockSpinner.itemHeight = (int) (getResources()
                .getDimension(R.dimen.color_tb_h) * 1.1F);

        blockSpinner.borderWidth = (int) (1.0F * density);
        blockSpinner.itemPadding = (int) (density * 5.0F);

        blockSpinner.setBmpColorFilter(new PorterDuffColorFilter(
                -15198184, PorterDuff.Mode.MULTIPLY));

        // Ten block bitmaps are decoded by index 0 to 9, and the spinner is then set to the
        // current blockStyle.
        Bitmap[] blockBitmaps = new Bitmap[10];
        for (int i = 0; i < blockBitmaps.length; i++) {
            blockBitmaps[i] = decodeBlockBitmap(this, i);
        }
        blockSpinner.setArray(blockBitmaps);
        blockSpinner.setOnItemSelectedListener(new ThemeSpinnerListener(1, themeDialog));
        ((BitmapSpinner) themeDialog.rootView.findViewById(R.id.spinnerBlock))
                .setPos(themeDialog.activity.settings.blockStyle);

        themeDialog.rootView.findViewById(R.id.btnSaveTheme).setOnClickListener(
                new ThemeClickListener(themeDialog, 1));

        themeDialog.rootView.findViewById(R.id.btnOk).setOnClickListener(
                new DismissListener2(dialog, 2));

        themeDialog.rootView.findViewById(R.id.btnCancel).setOnClickListener(
                new ActionClickListener(themeDialog, 13, dialog));

        // Closing the dialog by any path runs the theme dialog's dismiss action.
        dialog.setOnDismissListener(new DismissActionListener(5, themeDialog));

        BaseActivity.enableSoundFxReqByPref(themeDialog.rootView);
        dialog.setContentView(themeDialog.rootView);
        dialog.show();

        UApp.app.logEvent("open_themes");

        if (isBottomToolbarItem(view)) {
            setTopBarShown(false, false);
        }
    }

    public void onClickPreserve(View view) {
        // The preserve flag is saved under a separate key in edit mode and in play, so the two
        // keep their own setting, and the icon shows the new state.
        autoFill3 = !autoFill3;

        if (editMode) {
            UApp.app.putPrefBoolean("MODE_PRESERVE_ED", autoFill3);
        } else {
            UApp.app.putPrefBoolean("MODE_PRESERVE", autoFill3);
        }

        int iconRes;
        if (autoFill3) {
            iconRes = R.drawable.ic_preserve; // Preservation mode icon
        } else {
            iconRes = R.drawable.ic_overwrite; // Overwrite mode icon
        }

        menuItem2.setImageResource(iconRes);
    }
}
