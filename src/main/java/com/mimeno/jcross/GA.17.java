/*
 * Implements the toolbar and tools-menu click handlers of the game screen. Each handler first
 * returns early while animating is set or hasPendingChanges reports true, then calls restoreBoard
 * or hideOverlays, changes the shared grid, mode or history fields, and ends by calling
 * setTopBarShown when the click came from a bottom-toolbar item. Board edits are recorded with
 * pushHistory or onBoardChanged, and historyIndex marks the current entry of undoStack, so undo
 * and redo only move that index and call restoreFromHistory. onClickTools builds the tools dialog,
 * enabling each entry from canLock, canUnlock, readOnly, editMode and answerState, and hands each
 * choice to a ToolsMenuClickListener with its own code.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeno.views.LinearLayoutSwipe;
import java.io.File;
import java.util.Stack;
import unnamed.BoardAnimator;
import unnamed.HintDismissListener;
import unnamed.BottomDialog;
import unnamed.StringUtil;
import unnamed.CustomDialog;
import unnamed.BaseActivity;
import unnamed.AdState;
import unnamed.LayoutState;
import unnamed.Grid;
import unnamed.ToolsMenuClickListener;
import unnamed.CardState;
import unnamed.ActionTask;
import unnamed.CancelListener;
import unnamed.MathUtil2;

/**
 * The screen state is kept in public fields, so objects given this activity, such as the listeners
 * created below, can reach it; undoStack, historyIndex, grid and the mode fields must stay
 * consistent with one another.
 */
public class GA extends BaseActivity {
    public boolean canUndo;
    public ToolbarItem fillItem;
    public boolean canLock;
    public ToolbarItem quickbarItem;
    public boolean toolbarsShown;
    public boolean canUnlock;
    public BoardAnimator boardView;
    public boolean rotated;
    public boolean canRedo;
    public View overlayView;
    public boolean cursorHintsVisible;
    public boolean rotatedWide;
    public RelativeLayout mainLayout;
    public BottomDialog hintDialog;
    public ToolbarItem hintItem;
    public long backgroundImageTime;
    public volatile Typeface cachedTypeface;
    public boolean probDeserialize;
    public RelativeLayout adContainer;
    public ToolbarItem checkItem;
    public ToolbarItem redoItem;
    public boolean hasHeader;
    public LinearLayoutSwipe layBottomBars;
    public int activeToolIndex;
    public boolean dirty;
    public LinearLayout toolbarHolder;
    /**
     * Position of the current entry in undoStack: undo never moves it below 0, and redo never
     * moves it above undoStack.size() - 1.
     */
    public int historyIndex;
    /**
     * Reset to -1, together with lastCheckedIndex, whenever onClickToolsLock rebuilds the history
     * from the current board.
     */
    public int lastSavedIndex;
    public ToolbarItem pencilItem;
    public int lastCheckedIndex;
    public int numColors;
    public Bitmap backgroundBitmap;
    public boolean autoCheck;
    public boolean autoFill;
    public Toolbar toolbar;
    public boolean alreadyTutored;
    public boolean hintsShown;
    public boolean editMode;
    public boolean adShown;
    public int hintCount;
    public ToolbarItem anchorItem;
    public int numBlack;
    public Toolbar lockBar;
    public ToolbarItem secondHintItem;
    public int ulColor;
    public float scrollX;
    /**
     * Active draw mode: set to 1 by the auto handler, to 2 by the black handler, from the
     * MathUtil2.values(18) table for toolbar items, or back to lastExMode.
     */
    public int currentMode;
    public float scrollY;
    public float cellWidth;
    public int lastExMode;
    public boolean canCheck;
    public boolean needsRedraw;
    public boolean hasAnswer;
    public boolean readOnly;
    public float cellHeight;
    public boolean menuBusy;
    public boolean animating;
    public final Grid grid = new Grid();
    public long clickTimestamp = 0L;
    public boolean isCustomToolbarActive = false;
    public int clickIndex = 0;
    /**
     * History entries indexed by historyIndex; onClickToolsLock clears it and starts it again with
     * a single pushHistory call.
     */
    public final Stack undoStack = new Stack<>();
    /**
     * Refreshed by updateRewardStatus before the tools menu and the show-answer action read its
     * unlocked, premium, adReady, rewardAvailable and lastAdTime fields.
     */
    public final AdState answerState = new AdState();
    public final HintDismissListener dismissListener = new HintDismissListener(this, 0);

    public void onClickQuickbar(View btnView) {

        if (animating) return;

        restoreBoard();

        // The XOR-assign flips the flag and also yields the new value, so active holds the state
        // after the toggle: false becomes true.
        boolean active = isCustomToolbarActive ^= true;
        // In a read-only session the toolbar still toggles on screen, but the QUICKBAR preference
        // is not written.
        if (!readOnly)
            UApp.instance.putBoolean("QUICKBAR", active);

        // check is it top bar button?
        if (isBottomToolbarItem(btnView)) {
            // make top bar invisible
            setTopBarShown(false, false);
        }

        // make new toolbar visible, old toolbar invisible
        setToolbarVisible(isCustomToolbarActive, true);
        // The icon shows the state after the toggle, so it has to be chosen after the flip above.
        int drawId = isCustomToolbarActive ? R.drawable.ic_qbar_on : R.drawable.ic_qbar;
        // change icon
        quickbarItem.setImageResource(drawId);
    }

    public void onClickRedo(View btn) {
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        // hide overlays
        hideOverlays(true);

        // Redo only when an entry exists after the current one: with 3 entries and historyIndex 1
        // it moves to 2; at 2 nothing changes.
        if (historyIndex < undoStack.size() - 1) {
            historyIndex++;
            // Rebuilds the board from the entry that historyIndex now points to.
            restoreFromHistory();
        }

        // check is it top bar button?
        if (isBottomToolbarItem(btn)) {
            // show top bar
            setTopBarShown(true, false);
        }
    }

    public void onClickSetMode(View thisButtonView) {

        // check pending mode and do pop if has pending
        resumeIfPending();

        // hide overlays
        hideOverlays(true);

        // A click from any view that is not a ToolbarItem leaves the mode unchanged; only overlays
        // are hidden.
        if (thisButtonView instanceof ToolbarItem) {
            // get modeIndex from selected item index
            ToolbarItem actItem = (ToolbarItem) thisButtonView;

            // check is it top bar button?
            if (isBottomToolbarItem(actItem)) {
                // make top bar invisible
                setTopBarShown(false, false);
            }

            // The item's user index selects the mode from the MathUtil2.values(18) table, so each
            // toolbar item must carry an index inside that table.
            currentMode = MathUtil2.values(18)[actItem.getUserInd()];

            // update current mode
            saveDrawMode(false, true, true, false);
        }
    }

    public void onClickSetModeAuto(View thisButtonView) {
        // check pending mode and do pop if has pending
        resumeIfPending();

        // hide overlays
        hideOverlays(true);

        // check is it top bar button?
        if (isBottomToolbarItem(thisButtonView)) {
            // make top bar invisible
            setTopBarShown(false, false);
        }

        // Fixed mode 1; saveDrawMode gets true as its first flag here, while the toolbar-item path
        // passes false with its second flag set.
        currentMode = 1;

        // update current mode
        saveDrawMode(true, false, true, false);
    }

    public void onClickSetModeBlack(View thisButtonView) {
        // check pending mode and do pop if has pending
        resumeIfPending();

        // hide overlays
        hideOverlays(true);

        // check is it top bar button?
        if (isBottomToolbarItem(thisButtonView)) {
            // make top bar invisible
            setTopBarShown(false, false);
        }

        // set mode index
        currentMode = 2;

        // update current mode
        saveDrawMode(true, false, true, false);
    }

    public void onClickSetModeEx(View btnMode) {
        resumeIfPending();

        // If the toolbar already holds an item for the current mode's ordinal, the button works as
        // a toggle: handlePendingMode gets the first chance, otherwise the toolbars popup opens or
        // closes.
        if (toolbar.findItem(MathUtil2.ordinal(currentMode)) != null) {
            // if already exists, then popup
            if (!handlePendingMode()) {
                // popup toolbars (or close)
                setToolbarsVisible(btnMode, !toolbarsShown);
            }
            // In the toggle case the mode is left as it is.
            return;
        }
        // Otherwise overlays are hidden and the mode goes back to lastExMode.
        hideOverlays(true);

        // switch back to the last extra mode
        currentMode = lastExMode;
        saveDrawMode(false, false, true, false);
    }

    public void onClickSettings(View v) {
        if (animating) return;
        restoreBoard();
        // The preferences screen opens only when canInteract allows it, but the top bar is still
        // hidden afterwards either way.
        if (canInteract()) {
            // The cursor-hint layer is hidden and the layout refreshed before leaving; clearing
            // the flag keeps onConfigurationChanged from doing the same work again.
            if (cursorHintsVisible) {
                View cursorHintLayer = findViewById(R.id.cursor_hints_layer);
                cursorHintLayer.setVisibility(View.GONE);
                refreshLayout();
                cursorHintsVisible = false;
            }

            // Game timers are stopped before PrefsActivity is started.
            stopGameTimers();

            Intent intent = new Intent(this, PrefsActivity.class);
            startActivity(intent);
            UApp.instance.logEvent("open_prefs_game");
        }

        // check is it top bar button?
        if (isBottomToolbarItem(v)) {
            // make top bar invisible
            setTopBarShown(false, false);
        }
    }

    // shows menu with tools
    public void onClickTools(View v) {
        if (animating) return;
        if (menuBusy) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        // menuBusy, pending changes and canInteract are all checked before anything is inflated,
        // so a blocked click builds no dialog.
        if (!canInteract()) return;

        restoreBoard();
        // get layout inflater
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // inflate layout of menu
        View menuView = inflater.inflate(R.layout.menu_tools, null);
        // Applies the sound-effect preference to the menu views before any listener is attached.
        BaseActivity.enableSoundFxReqByPref(menuView);

        // create dialog
        Dialog d = new Dialog(this);
        CustomDialog.setup(d, true, true);
        // attach dialog to the view
        d.setContentView(menuView);

        // check action availability
        updateErrorStates();

        // lock
        TextView textLock = (TextView) menuView.findViewById(R.id.lock);
        // canLock and canUnlock are read only after updateErrorStates has run; a disabled item
        // gets no listener.
        if (canLock)
            textLock.setOnClickListener(new ToolsMenuClickListener(this, d, 11));
        else
            BaseActivity.disableItem(textLock);

        // unlock
        TextView textUnlock = (TextView) menuView.findViewById(R.id.unlock);
        if (canUnlock)
            textUnlock.setOnClickListener(new ToolsMenuClickListener(this, d, 12));
        else
            BaseActivity.disableItem(textUnlock);

        // discard
        TextView textDiscard = (TextView) menuView.findViewById(R.id.discard);
        // Discard is enabled under the same canLock condition as lock.
        if (canLock)
            textDiscard.setOnClickListener(new ToolsMenuClickListener(this, d, 13));
        else
            BaseActivity.disableItem(textDiscard);

        // answerState must be refreshed here, because every show-answer and watch-ad decision
        // below reads it.
        updateRewardStatus(answerState);

        // "show answer"
        TextView textST = (TextView) menuView.findViewById(R.id.showAnswer);
        // The VIP suffix is added only when the answer is neither unlocked nor covered by premium.
        if (!answerState.unlocked && !answerState.premium) {
            // mark the answer item as a VIP feature
            textST.setText(getString(R.string.show_answer) + "\n(" + getString(R.string.version_VIP) + ")");
        }
        // watch ad
        if (!answerState.unlocked) {
            // The watch-ad button stays hidden once the answer is unlocked.
            TextView showAnswerWatchAdButton = (TextView) menuView.findViewById(R.id.rewardAnswerWatchAd);
            showAnswerWatchAdButton.setVisibility(View.VISIBLE);
            // When no ad is ready, the label shows the remaining wait, lastAdTime + 300000 ms
            // minus now, so an ad watched 120000 ms ago leaves 180000 ms for formatTime.
            if (answerState.adReady) {
                String s2 = getString(R.string.watch_ad);
                // The label is split at its first space onto two lines; a label with no space is
                // used as it is.
                int ind = s2.indexOf(' ');
                if (ind != -1)
                    s2 = new StringBuilder(s2.substring(0, ind)).append("\n").append(s2.substring(ind + 1)).toString();
                showAnswerWatchAdButton.setText(s2);
            } else {
                // time left until the next ad can be watched
                showAnswerWatchAdButton.setText(formatTime(answerState.lastAdTime + 300000L - System.currentTimeMillis()));
            }
        }
        // The answer entry can be clicked when it is unlocked or a reward is available; the
        // listener goes on the showAnswerClickItem container, not on the text view.
        if (!answerState.unlocked && !answerState.rewardAvailable) {
            BaseActivity.disableItem(textST);
        } else {
            menuView.findViewById(R.id.showAnswerClickItem).setOnClickListener(new ToolsMenuClickListener(this, d, 14));
        }

        // customize toolbar
        {
            TextView customizeToolbarMenuItem = (TextView) menuView.findViewById(R.id.customizeToolbar);
            // Toolbar customization is offered only outside read-only sessions.
            if (!readOnly)
                customizeToolbarMenuItem.setOnClickListener(new ToolsMenuClickListener(this, d, 15));
            else
                BaseActivity.disableItem(customizeToolbarMenuItem);

        }
        // restart
        {
            // Restart always gets a listener; in edit mode its label is changed to clear below.
            menuView.findViewById(R.id.restart).setOnClickListener(new ToolsMenuClickListener(this, d, 16));
        }

        // The play-mode holders are hidden in edit mode, and the edit-tools holder is shown only
        // in edit mode.
        menuView.findViewById(R.id.playModeHolder).setVisibility(editMode ? View.GONE : View.VISIBLE);
        menuView.findViewById(R.id.playModeHolder2).setVisibility(editMode ? View.GONE : View.VISIBLE);

        menuView.findViewById(R.id.edToolsHolder).setVisibility(editMode ? View.VISIBLE : View.GONE);

        if (!editMode) {
            {
                {
                    // fill trivial
                    TextView textFillTrivial = (TextView) menuView.findViewById(R.id.solve_coloring);
                    // fillAutoMarks(true) is used here only to get a count for enabling the item;
                    // the real fill in onClickToolsFillTrivial passes false.
                    int numElements;
                    if (editMode) // do not show counter for edit mode
                        numElements = 0;
                    else
                        numElements = fillAutoMarks(true);
                    // A count of zero means nothing can be filled, so the item is disabled.
                    if (numElements > 0)
                        textFillTrivial.setOnClickListener(new ToolsMenuClickListener(this, d, 0));
                    else
                        BaseActivity.disableItem(textFillTrivial);
                }

                // check correctness
                {
                    TextView textOnCheck = (TextView) menuView.findViewById(R.id.check_correct);
                    String s = getString(R.string.check_correctness);
                    String s1 = getString(R.string.check_correctness_desc);
                    // Builds a two-line label: the title, a newline, then the description.
                    SpannableStringBuilder locStr = new SpannableStringBuilder(StringUtil.concat(s, "\n"));
                    // firstPos marks where the description starts, so both spans cover only the
                    // description and not the title.
                    int firstPos = locStr.length();
                    locStr.append(s1);
                    // gray description text
                    locStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), firstPos, locStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // make smaller
                    locStr.setSpan(new RelativeSizeSpan(0.8f), firstPos, locStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    textOnCheck.setText(locStr);

                    // show number of hints
                    TextView textHintCount = (TextView) menuView.findViewById(R.id.textHintCountTools);
                    // cachedTypeface is volatile, so the value read here is the latest one
                    // written.
                    textHintCount.setTypeface(cachedTypeface);
                    int hintsNum = hintCount;
                    // When regular hints are used up, extra hints from the EXTRA_HINTS preference
                    // are shown in red, but only if canShowHint allows it; for example hintCount 0
                    // and EXTRA_HINTS 3 shows 3 in red and enables the check item.
                    if (hintsNum <= 0) {
                        if (canShowHint()) {
                            int i = UApp.instance.getIntPref("EXTRA_HINTS").get();
                            if (i > 0) {
                                // extra hints are shown in red
                                textHintCount.setTextColor(getResources().getColor(R.color.extra_hint_red_text));
                                hintsNum = i;
                            }
                        }
                    }
                    // Shows the count that was chosen, regular or extra, or 0 or below when
                    // neither applies, in which case the check item is disabled.
                    textHintCount.setText(String.valueOf(hintsNum));

                    // if we can show check - activate item
                    if (hintsNum > 0)
                        textOnCheck.setOnClickListener(new ToolsMenuClickListener(this, d, 1));
                    else
                        BaseActivity.disableItem(textOnCheck);
                }

                // rotate
                {
                    TextView rotatePuzzle = (TextView) menuView.findViewById(R.id.rotate_puzzle);
                    // The rotate icon shows which way the next rotation goes, based on
                    // grid.rotated.
                    if (!readOnly) {
                        rotatePuzzle.setCompoundDrawablesWithIntrinsicBounds(
                                grid.rotated ? R.drawable.ic_rotate_back : R.drawable.ic_rotate, 0, 0, 0);
                        rotatePuzzle.setOnClickListener(new ToolsMenuClickListener(this, d, 2));
                    } else // disable menu item as we can't rotate
                        BaseActivity.disableItem(rotatePuzzle);
                }
                // print
                {
                    float density = LayoutState.density;
                    // The print entry is always shown and enabled outside edit mode.
                    menuView.findViewById(R.id.printHolder).setVisibility(View.VISIBLE);
                    menuView.findViewById(R.id.printPuzzle).setOnClickListener(new ToolsMenuClickListener(this, d, 3));
                }

            }
        } else {
            // in edit mode restart means clear
            TextView restartMenuItem = (TextView) menuView.findViewById(R.id.restart);
            // In edit mode restart clears the board, so it is relabelled.
            restartMenuItem.setText(R.string.clear);

            // invert
            menuView.findViewById(R.id.invert).setOnClickListener(new ToolsMenuClickListener(this, d, 4));

            menuView.findViewById(R.id.lay_back).setOnClickListener(new ToolsMenuClickListener(this, d, 5));
            // Options that do not apply use GONE, so they take no space in the menu.
            final int disabledVisibilityTag = View.GONE;
            boolean showBackImageOption = false;
            {
                View btnRemoveBack = menuView.findViewById(R.id.btnRemoveBack);
                // remove back option
                if (backgroundBitmap != null) {
                    btnRemoveBack.setOnClickListener(new ToolsMenuClickListener(this, d, 6));
                    showBackImageOption = true;
                } else {
                    btnRemoveBack.setVisibility(disabledVisibilityTag);
                }
                // reuse back option
                View btnLastUsedBack = menuView.findViewById(R.id.btnLastUsedBack);

                // Reusing the last background is offered only when no bitmap is loaded and
                // hasSavedFile reports a stored one.
                if (backgroundBitmap == null) {
                    if (hasSavedFile()) {
                        btnLastUsedBack.setOnClickListener(new ToolsMenuClickListener(this, d, 7));
                        showBackImageOption = true;
                    } else btnLastUsedBack.setVisibility(disabledVisibilityTag);
                } else btnLastUsedBack.setVisibility(disabledVisibilityTag);

                // If neither background option is shown, the separator line is hidden too.
                if (!showBackImageOption) {
                    // hide separator line if nothing to show
                    menuView.findViewById(R.id.btnLastUsedBackSep).setVisibility(disabledVisibilityTag);
                }
            }
        }

        // set listener
        d.setOnCancelListener(new CancelListener(1, this));

        // The dialog is shown before the top bar is hidden; cancelling it is handled by a
        // CancelListener created with code 1.
        d.show();

        // check is it top bar button?
        if (isBottomToolbarItem(v)) {
            // make top bar invisible
            setTopBarShown(false, false);
        }

        UApp.instance.logEvent("open_zenmenu");
    }

    // used in tools->invert
    public void onClickToolsInvert(View btnView) {
        // Inverting applies only in edit mode.
        if (!editMode) return;

        restoreBoard();
        // check existence of the button
        if (isBottomToolbarItem(btnView)) {
            // hide top bar
            setTopBarShown(false, false);
        }

        // get active tool
        int activeTool = activeToolIndex;

        // no palette or tool out of range: use color 1
        if (!grid.colored || activeTool >= grid.palette.length)
            activeTool = 1;

        // Swaps the active color and empty (-1) in every field cell: with activeTool 2, cells
        // holding 2 become -1, empty cells become 2, and cells holding 3 stay.
        for (int i = 0; i < grid.cells.length; i++) {
            CardState cell = this.grid.cells[i];

            // swap active color and empty
            if (cell.value == activeTool)
                cell.setValue(-1, false, false);
            else if (cell.value == -1)
                cell.setValue(activeTool, false, false);
        }


        // update this change
        pushHistory(false, true);


        // update menu state
        updateMenuState();
    }

    public void onClickToolsLayBack(View v) {
        if (!editMode) return;
        restoreBoard();
        if (isBottomToolbarItem(v))
            // hide top bar
            setTopBarShown(false, false);
        // file open
        File f = getBackImageFile();
        // Nothing happens if getBackImageFile returns null.
        if (f != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.putExtra("crop", "true");
            // The file's modification time is recorded before the picker, told to write its
            // cropped JPEG output to that file, is started.
            backgroundImageTime = f.lastModified();
            intent.putExtra("output", Uri.fromFile(f));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // The picked image comes back through onActivityResult with request code 10029.
            startActivityForResult(intent, 10029);
        }
    }

    public void onClickToolsRotate(View btnView) {
        // Rotation needs a board view and is refused in edit mode, during animation and in
        // read-only sessions.
        if (boardView == null) return;
        if (editMode || animating) return;
        if (readOnly) return;

        restoreBoard();
        if (isBottomToolbarItem(btnView))
            // hide top bar
            setTopBarShown(false, false);
        // wide boards keep their own rotation flag
        if (boardView.overlay != null && boardView.viewWidth != 0 && boardView.viewHeight != 0 && boardView.viewWidth > boardView.viewHeight * 1.2) {
            // Wide boards, with width above 1.2 times height (such as 1300x1000), flip
            // rotatedWide; otherwise, for example 1100x1000, a size not yet measured or no
            // overlay, rotated flips.
            rotatedWide ^= true;
        } else {
            rotated ^= true;

        }
        // Redraws so the new orientation becomes visible.
        boardView.refreshHandles();
    }

    // used in tools->lock
    public void onClickToolsLock(View v) {
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        // This can be called with a null view, so the top-bar check below also tests v for null.
        restoreBoard();
        // clear selection
        clearSelection(true);
        // check existence of the button
        if (v != null && isBottomToolbarItem(v)) {
            // hide top bar
            setTopBarShown(false, false);
        }
        // The current marks are settled before history is reset, so the first new entry includes
        // them.
        markSegmentsSolved();
        // reset history and start it with the current state
        undoStack.clear();
        historyIndex = 0;
        pushHistory(false, true);
        // Both markers are set to -1 after the reset.
        lastSavedIndex = -1;
        lastCheckedIndex = -1;

        // The locked state is saved at once.
        saveGame(false, true, false);
    }

    // used in tools->fill trivial
    public void onClickToolsFillTrivial(View btnView) {
        if (editMode) return;
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        restoreBoard();
        // clear selection
        clearSelection(true);
        // check existence of the button
        if (isBottomToolbarItem(btnView)) {
            // show top bar
            setTopBarShown(true, false);
        }

        // fill trivial
        int counter = fillAutoMarks(false);
        // if something is changed
        if (counter != 0) {
            // update this change
            this.needsRedraw = true;
            // onBoardChanged and the redraw run only if fillAutoMarks changed at least one cell.
            onBoardChanged(false);
            // invalidate view
            this.boardView.refreshHandles();
        }
    }

    // used in tools->check correct
    public void onClickToolsCheckCorrect(View btnView) {
        // check mode
        if (editMode) return;
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        restoreBoard();
        // check existence of the button
        if (isBottomToolbarItem(btnView)) {
            setTopBarShown(true, false);
        }
        // Runs the same path as the hint action, with a null view and true as its second argument.
        giveHint(null, true);
    }

    // used in tools->discard
    public void onClickToolsDiscard(View v) {
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        restoreBoard();
        // clear selection
        clearSelection(true);
        // check existence of the button
        if (isBottomToolbarItem(v))
            setTopBarShown(false, false);

        // This local flag is separate from the dirty field and only decides whether the board
        // change is reported below.
        boolean dirty = false;
        for (int i = 0; i < grid.cells.length; i++) {
            CardState cell = this.grid.cells[i];
            // if not locked and not empty
            if (!cell.locked && cell.value != -1) {
                // Fixed cells keep their value even when they are not locked.
                if (!cell.isFixed()) {
                    // clear
                    cell.setValue(-1, false, true);
                    dirty = true;
                }
            }
        }
        // horiz and vert
        for (int axis = 0; axis < 2; axis++) {
            // Clue cells on both axes are cleared whenever they are unlocked and not empty,
            // without a fixed-cell check.
            for (CardState cell : grid.lines[axis].cells) {
                // if not locked and not empty
                if (!cell.locked && cell.value != -1) {
                    // clear
                    cell.setValue(-1, false, true);
                    dirty = true;
                }
            }
        }

        // if something is changed
        if (dirty) {
            // update this change
            needsRedraw = true;
            // Reported only if at least one cell was cleared, so a discard that changes nothing
            // adds no history.
            onBoardChanged(false);
            // invalidate view
            this.boardView.refreshHandles();
        }
    }

    // unlocks all locked cells
    public void onClickToolsUnlock(View btnView) {
        if (animating) return;
        // check for pending changes
        if (hasPendingChanges()) return;

        restoreBoard();
        // check existence of the button
        if (isBottomToolbarItem(btnView))
            setTopBarShown(false, false);

        // Clears the locked flag on field cells and on the clue cells of both axes, then pushes
        // the result as a new history entry.
        Grid gameState = this.grid;
        // field cells
        for (CardState cell : gameState.cells)
            if (cell.locked)
                cell.locked = false;
        // clue cells
        for (int axis = 0; axis < 2; axis++)
            for (CardState cellHV : gameState.lines[axis].cells) {
                if (cellHV.locked)
                    cellHV.locked = false;
            }
        // update
        pushHistory(false, true);
    }

    // used in tools->show answer
    public void onClickToolsViewAnswer(View v) {
        if (animating) return;
        if (!canInteract())
            return;

        // check button existence
        if (isBottomToolbarItem(v))
            setTopBarShown(false, false);

        // check status
        updateRewardStatus(answerState);

        // option 1, unlocked
        if (answerState.unlocked) {
            // An unlocked answer is shown at once, with no ad.
            showAnswer(false);
            return;
        }

        // option 2, reward ad
        if (answerState.rewardAvailable) {
            // get rid of dialog
            if (hintDialog != null) {
                // Any earlier hint dialog is dismissed and the field cleared before it is
                // replaced.
                hintDialog.dismiss();
                hintDialog = null;
            }
            // The rewarded ad is shown with an ActionTask created with code 4, and the returned
            // dialog is kept in hintDialog.
            hintDialog = UApp.instance.showRewardedAd("REWARDED_PLACEMENT_ID", this, adShown, adContainer, new ActionTask(this, 4), dismissListener);
        }
    }

    public void onClickUndo(View v) {
        if (animating) return;
        if (hasPendingChanges()) return;

        // hide overlays
        hideOverlays(true);
        // undo
        if (historyIndex > 0) {
            // Undo only when an earlier entry exists; at index 0 nothing changes.
            historyIndex--;
            restoreFromHistory();
        }
        // check is it top bar button?
        if (isBottomToolbarItem(v))
            // show top bar
            setTopBarShown(true, false);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The new configuration is applied before the cursor hints are hidden and the layout
        // refreshed.
        applyConfiguration();
        // The cursor-hint layer is dropped on a configuration change, the same way as when the
        // settings screen opens.
        if (cursorHintsVisible) {
            findViewById(R.id.cursor_hints_layer).setVisibility(View.GONE);
            refreshLayout();
            cursorHintsVisible = false;
        }
        // Timers are stopped every time the configuration changes.
        stopGameTimers();
    }
}
