/*
 * Runs the puzzle board screen. The activity holds the board view in gameView, the grid model in
 * gameState2 and the puzzle record in gameState, and connects the lifecycle, keyboard and toolbars
 * to them. onStart reads the preferences again each time and compares them with the previous
 * values, so icons, selection and layout are redone only when a setting changed. onPause, onStop
 * and onSaveInstanceState store positions, autosave and write the grid blob, and onDestroy
 * releases the view, the player and the bitmap. Keyboard shortcuts step historyIndex through
 * undoStack, set draw modes, tools and list items. onResume runs a deferred action and sometimes
 * starts a store review request.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.play.core.review.b;
import com.mimeno.util.Util;
import com.mimeno.views.DiagonalLine;
import com.mimeno.views.LinearLayoutSwipe;
import com.mimeno.views.ProgrBarBattery;
import java.io.File;
import java.util.Stack;
import unnamed.Achievements;
import unnamed.ActionTask;
import unnamed.BaseActivity;
import unnamed.BoardAnimator;
import unnamed.BottomDialog;
import unnamed.Cell;
import unnamed.CellBounds;
import unnamed.CellSlot;
import unnamed.CardState;
import unnamed.CommonUtils;
import unnamed.Grid;
import unnamed.GridLine;
import unnamed.HintFinder;
import unnamed.HintResult;
import unnamed.ItemSheet;
import unnamed.MathUtil2;
import unnamed.PuzzleGame;
import unnamed.ReviewContext;
import unnamed.StateReceiver;

public class GA extends BaseActivity {

    /**
     * When set, onPause writes floatingX and cellIndex to QUICKBAR_X and QUICKBAR_Y, then clears
     * the flag so each move is saved only once.
     */
    public boolean dismissPending;
    public boolean isBigUi;
    public boolean eraserHidden;
    public boolean drawToolbarExpanded;
    public boolean hasSelection;
    public ToolbarItem clearItem;
    public boolean blockToolbarExpanded;
    public boolean inventoryOpen;
    public BoardAnimator gameView;
    public boolean hideReward;
    public View rootView;
    public boolean isCompleted;
    public RelativeLayout cellView;
    public ToolbarItem hintItem;
    public boolean bonusDisabled;
    public BottomDialog hintDialog;
    public LinearLayout contentLayout;
    public ToolbarItem redoItem;
    public RelativeLayout panelLayout;
    public ToolbarItem hintButton;
    public boolean halfSolved;
    public LinearLayout leftColumn;
    public int hideMenu;
    public boolean autoFill;
    public LinearLayoutSwipe swipeLayout;
    public LinearLayoutSwipe rightSwipeLayout;
    public ToolbarItem fillItem;
    public boolean hasHint;
    public ToolbarItem checkItem2;
    /**
     * Position inside undoStack. Redo is allowed only while it is below size minus one, and undo
     * only while it is above zero, so it always stays a valid index.
     */
    public int historyIndex;
    public int gameMode;
    public boolean isErrorShown;
    public ToolbarItem clearItem2;
    public int filledCount;
    /**
     * When set and the puzzle is writable, onPause stores both colorLayers values and clears the
     * flag.
     */
    public boolean lockSavePending;
    public boolean compactMode;
    public boolean allowFinish;
    public boolean finishing2;
    /**
     * Together with no board selection, this makes the volume keys zoom the board; both key
     * handlers check it.
     */
    public boolean autoCheck3;
    public boolean finishing;
    public Bitmap backgroundBitmap;
    public StateReceiver cellRenderer;
    public boolean alreadyTutored;
    public StateReceiver batteryReceiver;
    public PuzzleGame gameState;
    public boolean dirty;
    public String puzzleName;
    public boolean hasHint2;
    public Toolbar bottomToolbar2;
    public int blinkCount;
    public boolean editMode;
    public ToolbarItem adButton;
    public Toolbar leftToolbar1;
    public ToolbarItem optionsItem;
    public Toolbar bottomToolbar4;
    public Toolbar bottomToolbar5;
    public ToolbarItem listItem;
    public ToolbarItem checkItem7;
    public boolean isFlipped;
    public boolean cellsMarked;
    public ToolbarItem eraseItem;
    /**
     * Reset on every onStart, so it marks the start of the current visible session.
     */
    public long startTime;
    public ToolbarItem menuItem2;
    public ToolbarItem clearItem3;
    public boolean hintMode;
    public ToolbarItem clearItem5;
    public SeekBar zoomSeekBar;
    public Dialog dialog;
    public int currentMode2;
    public boolean isDragging;
    public float lastX;
    public boolean isZooming;
    public View overlay;
    public int defaultMode;
    public int revealFlag;
    public float lastY;
    public boolean isColorSet;
    public int cursorY2;
    public boolean preserveMode;
    public ProgrBarBattery batteryView;
    public int colOffset;
    public float density;
    public int bottomSlotIndex;
    public boolean visible;
    public Toolbar customToolbar;
    public int gridPadding;
    public boolean crossOutCompleteLine;
    public boolean crossOutNumbers;
    public boolean isReadOnly;
    public boolean busy3;
    public int floatingX;
    public boolean autoCheck5;
    public String puzzleName2;
    public float lastX2;
    public int cellIndex;
    public boolean isIdle;
    /**
     * Monitor held while backgroundBitmap is recycled. Code that reads the bitmap needs the same
     * lock, or it may use a recycled one.
     */
    public final Object lock = new Object();
    public final Grid gameState2 = new Grid();
    public long lastActionTime = 0L;
    /**
     * Current zoom factor. Each volume zoom step multiplies it by 1.1 cubed, about 1.331.
     */
    public float scale = 1.0F;
    public boolean cursorModeOn = false;
    public boolean isCustomToolbarActive = false;
    /**
     * One entry per tool slot index. Empty entries stay null and updateToolbarSelection skips
     * them.
     */
    public final ToolbarItem[] toolbarItems = new ToolbarItem[8];
    public int toolbarPage = 0;
    public final Stack undoStack = new Stack<>();
    /**
     * Two slots. Index 1 is saved as lockhdr_cell_x and index 0 as lockhdr_cell_y; the pending
     * flag of slot 1 also makes onStart show the lock bar hints.
     */
    public final CellSlot[] colorLayers = {new CellSlot(), new CellSlot()};
    public boolean soundOn = false;
    /**
     * Released and nulled on pause, on destroy and when sound is turned off, so there is never
     * more than one player open at a time.
     */
    public MediaPlayer mediaPlayer = null;
    public boolean isAutoSaving = false;
    /**
     * Runs once on the next onResume and is then cleared, so the work is deferred until the
     * activity is in the foreground.
     */
    public Runnable pendingAction = null;

    @Override
    public final void onDestroy() {
        // Clears the app-wide activity reference first, so the app does not keep a destroyed
        // screen; onResume sets it again.
        UApp.instance.activity = null;
        if (gameView != null) {
            gameView.releaseViews();
            gameView = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        synchronized (lock) {
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        }
        UApp.instance.trackEvent("started_puzzle");
        // Marks the activity as finishing before the dialog is dismissed and the superclass is
        // torn down.
        finishing = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a board view every key is consumed, so nothing reaches the superclass.
        if (gameView == null) {
            return true;
        }
        // Volume keys zoom the board
        if (autoCheck3 && !gameView.hasSelection) {
            if (keyCode == 24) {
                // With scale 1.0 the key moves the zoom to about 1.331 over 200 ms; the next
                // branch moves it down to about 0.751.
                animateZoomTo(scale * (float) Math.pow(1.1f, 3), 0, 0, 200, false);
                return true;
            } else if (keyCode == 25) {
                animateZoomTo(scale * (float) Math.pow(1.1f, -3), 0, 0, 200, false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (gameView != null) {
            // Menu key toggles the top bar when the board is not idle; when it is idle the event
            // is still consumed by the final return.
            if (keyCode == 82) {
                if (!isIdle) {
                    dismissPopups();
                    setTopBarShown(!eraserHidden, true);
                    return true;
                }
            }
            else if (!autoCheck3 || gameView.hasSelection || keyCode != 24 && keyCode != 25) {
                if (!isIdle) {
                    if (event.isCtrlPressed()) {
                        // Ctrl+Y or Ctrl+Shift+Z is redo: historyIndex moves forward and the
                        // stored state is applied. At the last entry the key is consumed without
                        // any change.
                        if (keyCode == 53 || keyCode == 54 && event.isShiftPressed()) {
                            if (historyIndex >= undoStack.size() - 1) {
                                return true;
                            }
                            historyIndex++;
                            restoreFromHistory();
                            return true;
                        }
                        // Plain Ctrl+Z is undo. At index 0 nothing changes, so undo never goes
                        // below the first stored state.
                        if (keyCode == 54) {
                            if (historyIndex <= 0) {
                                return true;
                            }
                            historyIndex--;
                            restoreFromHistory();
                            return true;
                        }
                    }
                    else if (event.isShiftPressed()) {
                        // Shift combinations set extended draw modes 9 to 14 and save them, then
                        // fall through to the superclass instead of returning true.
                        if (keyCode == 29) {
                            currentMode2 = 12;
                            saveDrawMode(false, true, true, false);
                        }
                        else if (keyCode == 30) {
                            currentMode2 = 13;
                            saveDrawMode(false, true, true, false);
                        }
                        else if (keyCode == 31) {
                            currentMode2 = 14;
                            saveDrawMode(false, true, true, false);
                        }
                        else if (keyCode == 8) {
                            currentMode2 = 9;
                            saveDrawMode(false, true, true, false);
                        }
                        else if (keyCode == 76) {
                            currentMode2 = 10;
                            saveDrawMode(false, true, true, false);
                        }
                        else if (keyCode == 53) {
                            currentMode2 = 11;
                            saveDrawMode(false, true, true, false);
                        }
                    } else {
                        if (keyCode == 45) {
                            // Restores the default mode. The second argument passed to
                            // saveDrawMode here is false, unlike the fixed-mode shortcuts.
                            currentMode2 = defaultMode;
                            saveDrawMode(false, false, true, false);
                            return true;
                        }
                        if (keyCode == 51 || keyCode == 52) {
                            currentMode2 = 3;
                            saveDrawMode(false, true, true, false);
                            return true;
                        }
                        if (keyCode == 33) {
                            currentMode2 = 5;
                            saveDrawMode(false, true, true, false);
                            return true;
                        }
                        if (keyCode == 29) {
                            currentMode2 = cursorY2;
                            saveDrawMode(false, false, true, false);
                            return true;
                        }
                        if (keyCode == 32 || keyCode == 56) {
                            currentMode2 = 4;
                            saveDrawMode(false, true, true, false);
                            return true;
                        }
                        if (keyCode == 47 || keyCode == 76) {
                            currentMode2 = 8;
                            saveDrawMode(false, true, true, false);
                            return true;
                        }
                        if (keyCode == 50) {
                            currentMode2 = 15;
                            saveDrawMode(false, true, true, false);
                            return true;
                        }
                        if (keyCode == 30) {
                            // Selects the tool stored in gridPadding, not a fixed tool number.
                            setDrawTool(gridPadding);
                            return true;
                        }
                        if (keyCode == 42 || keyCode == 41) {
                            setDrawTool(1);
                            return true;
                        }
                        if (keyCode == 34) {
                            setDrawTool(5);
                            return true;
                        }
                        if (keyCode == 46) {
                            setDrawTool(6);
                            return true;
                        }
                        if (keyCode == 53) {
                            setDrawTool(8);
                            return true;
                        }
                        // Digit keys pick list items only while the grid has the keypad enabled.
                        // Digit 0 (key code 7) selects item 9 and digits 1 to 9 (codes 8 to 16)
                        // select items 0 to 8; minus and equals select 10 and 11.
                        if (gameState2.keypadEnabled) {
                            if (keyCode == 69) {
                                selectListItem(10);
                                return true;
                            }
                            if (keyCode == 70) {
                                selectListItem(11);
                                return true;
                            }
                            switch (keyCode) {
                                case 7:
                                    selectListItem(9);
                                    return true;
                                case 8:
                                    selectListItem(0);
                                    return true;
                                case 9:
                                    selectListItem(1);
                                    return true;
                                case 10:
                                    selectListItem(2);
                                    return true;
                                case 11:
                                    selectListItem(3);
                                    return true;
                                case 12:
                                    selectListItem(4);
                                    return true;
                                case 13:
                                    selectListItem(5);
                                    return true;
                                case 14:
                                    selectListItem(6);
                                    return true;
                                case 15:
                                    selectListItem(7);
                                    return true;
                                case 16:
                                    selectListItem(8);
                                    return true;
                                default:
                                    break;
                            }
                        }
                    }
                }
                return super.onKeyUp(keyCode, event);
            }
        }
        return true;
    }

    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Window size changes in multi-window mode, so the status bar, layout and layer type of
        // the board are recomputed.
        updateStatusBar(false);
        refreshLayout();
        gameView.updateLayerType();
    }

    @Override
    public final void onPause() {
        if (lockSavePending && !isReadOnly) {
            // prefsDirty is set before the puts and commit follows them, so both lock header
            // values are written together.
            UApp.instance.prefsDirty = true;
            UApp.instance.putInt("lockhdr_cell_x", colorLayers[1].value);
            UApp.instance.putInt("lockhdr_cell_y", colorLayers[0].value);
            UApp.instance.commit();
            lockSavePending = false;
        }

        if (dismissPending && !isReadOnly) {
            UApp.instance.setInt(floatingX, "QUICKBAR_X");
            UApp.instance.setInt(cellIndex, "QUICKBAR_Y");
            dismissPending = false;
        }
        // The overlay is paused together with the activity, and onResume resumes it in the same
        // way.
        if (gameView != null) {
            gameView.overlay.onPause();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (gameView != null) {
            gameView.overlay.onResume();
        }
        UApp.instance.activity = this;
        // Runs the deferred action once after the superclass resume and the activity reference are
        // in place.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        if (isAutoSaving) {
            if (gameView != null) {
                // Posted with a 200 ms delay after layout instead of run at once. The flag is
                // cleared even when there is no board view.
                mainLayout().postDelayed(new ActionTask(this, 3), 200);
            }
            isAutoSaving = false;
        }
        // One-shot flag. Every resume after a completion adds one to vote_state; a value of -1
        // stops the counting for good.
        if (isCompleted) {
            isCompleted = false;
            int v = UApp.instance.getInt(0, "vote_state");
            if (v >= 0) {
                int newValue = v + 1;
                UApp.instance.setInt(newValue, "vote_state");
                // Ask for a store review at most a few times, at least a day after the first start
                if (newValue > 35 && Achievements.solvedTotal >= 20 && UApp.hasElapsed(UApp.instance.getLong("FIRST_START_TIME"), 24 * 60 * 60 * 1000)) {
                    long future = UApp.instance.getLong("vote_time");
                    if (System.currentTimeMillis() >= future) {
                        int voteCount = UApp.instance.getInt(0, "VOTE_GP_COUNT") + 1;
                        // After three prompts, a fourth due prompt sets vote_state to -1 instead,
                        // so the v >= 0 test blocks all later prompts.
                        if (voteCount > 3) {
                            UApp.instance.setInt(-1, "vote_state");
                            return;
                        }
                        UApp.instance.prefsDirty = true;
                        UApp.instance.setInt(0, "vote_state");
                        // The next prompt can come no sooner than two days from now, and
                        // vote_state starts again from 0, so 36 more completions are needed as
                        // well.
                        future = System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000;

                        UApp.instance.putLong("vote_time", future);
                        UApp.instance.setInt(voteCount, "VOTE_GP_COUNT");
                        UApp.instance.commit();

                        UApp.instance.logEvent("gp_review_start");
                        try {
                            Context ctx = getApplicationContext();
                            if (ctx == null) {
                                ctx = this;
                            }

                            ReviewContext wrapper = new ReviewContext(ctx);
                            // Builds the Play review manager on the application context, or on the
                            // activity if that is null. Any failure while requesting the review
                            // flow is only logged.
                            b reviewManager = new b(wrapper);
                            reviewManager.b().a(new ItemSheet(19, this, reviewManager, false));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // In edit mode the encoded grid is saved with the file name, flag bits and both names, so
        // the editor can rebuild the puzzle.
        if (editMode) {
            bundle.putByteArray("com.mimeno.jcross.saveinst_blob", gameState2.encode(true));
            bundle.putString("com.mimeno.jcross.saveinst_ed_fname", gameState.getBaseName());
            bundle.putInt("com.mimeno.jcross.saveinst_ed_bits", gameState.flags);
            bundle.putString("com.mimeno.jcross.saveinst_ed_name_eng", gameState.altName);
            bundle.putString("com.mimeno.jcross.saveinst_ed_name_local", gameState.name);
        }
        else if (!isReadOnly && gameState.isStandard()) {
            String path = gameState.getOwnerName();
            byte[] blob = serializeState();
            if (blob != null) {
                bundle.putString("com.mimeno.jcross.saveinst_vpath", path);
                bundle.putByteArray("com.mimeno.jcross.saveinst_blob", blob);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        refreshHintTexts();
        isFlipped = DateFormat.is24HourFormat(this);
        loadDisplayMetrics();
        BaseActivity.applyWindowFlags(getWindow());
        // The previous values are taken before the preferences are read, so each later test only
        // acts on a changed setting.
        boolean prevErrorShown = isErrorShown;
        isErrorShown = !isReadOnly && UApp.instance.getBoolean("prefer_dots", false);
        gameView.animatorUpdate();
        boolean prevCrossOut = crossOutCompleteLine;
        boolean prevAutoCheck = autoCheck5;
        boolean prevCursorMode = cursorModeOn;
        readSettings();
        // These previous values are taken after readSettings but before the two getBoolean calls
        // below, so they hold the state before this start.
        boolean prevCompact = compactMode;
        boolean prevAutoFill = autoFill;
        compactMode = UApp.instance.getBoolean("COMPACT_TOOLBAR", false);
        halfSolved = UApp.instance.getBoolean("highlight_intersection", false);
        autoFill = UApp.instance.getBoolean("INTERSECTION_ONLY_NUMBAR", false);
        // The selection is cleared unless busy3 is set, either when highlighting is off or when
        // the number-bar-only option was just turned on.
        if (!busy3 && (!halfSolved || autoFill && !prevAutoFill)) {
            gameView.clearSelection();
        }
        boolean prevSoundOn = soundOn;
        soundOn = UApp.instance.getBoolean("sound_on", true);
        if (soundOn != prevSoundOn) {
            if (!soundOn && mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        final boolean keepOn = UApp.instance.getBoolean("keep_screen_on", false);
        rootView.setKeepScreenOn(keepOn);
        // Icons are swapped only when the dots preference changed. In edit mode the icons are left
        // as they are.
        if (isErrorShown != prevErrorShown && !editMode) {
            fillItem.setImageResource(isErrorShown ? R.drawable.ic_set_auto2 : R.drawable.ic_set_auto);
            checkItem2.setImageResource(isErrorShown ? R.drawable.ic_set_dot : R.drawable.ic_set_cross);
            clearItem2.setImageResource(isErrorShown ? R.drawable.ic_set_mark : R.drawable.ic_set_dot);
            checkItem7.setImageResource2(isErrorShown ? R.drawable.ic_set_dot : R.drawable.ic_set_cross);
            refreshToolbarSelection(false);
        }
        // When auto-check or line crossing was just turned off, cards that are held but whose
        // currentState is 0 are released.
        if ((!autoCheck5 && prevAutoCheck) || (!crossOutCompleteLine && prevCrossOut)) {
            for (CardState card : gameState2.cards) {
                if (card.holding) {
                    if (card.currentState == 0) {
                        card.holding = false;
                    }
                }
            }
        }
        solveLines(true, true, true, true, false);
        updateStatusBar(true);
        updateHeaderBar(0);
        updateHeaderBar(1);
        if (zoomSeekBar != null) {
            alignToSide(zoomSeekBar, hasSelection);
        }
        if (hideMenu == 0 && eraserHidden) {
            setTopBarShown(false, true);
        }
        if (compactMode != prevCompact) {
            applyToolbarSizing();
        }
        if (cursorModeOn != prevCursorMode) {
            updateCursorMode();
        }
        int icon = preserveMode ? R.drawable.ic_preserve : R.drawable.ic_overwrite;
        menuItem2.setImageResource(icon);
        if (dirty && !alreadyTutored) {
            dirty = false;
            updateStylusButton();
        }
        gameView.updateLayerType();
        applyLayoutMode();
        if (gameMode == 1 || colorLayers[1].pending) {
            showLockbarHints();
        }
        BaseActivity.enableSoundFxReqByPref(rootView);
        startTime = System.currentTimeMillis();
        // On return from preferences outside edit mode, the flag is cleared and the activity
        // finishes instead of completing start-up. historyIndex and the hint mode are copied into
        // filledCount and allowFinish first.
        if (PrefsActivity.active && !editMode) {
            PrefsActivity.active = false;
            finishing = true;
            filledCount = historyIndex;
            allowFinish = isHintMode();
            finish();
        } else {
            updateUndoState();
            // CURSOR_SIZE_MUL is a percentage clamped to 0.5 to 1.4: 100 gives 1.0, 200 gives 1.4
            // and 30 gives 0.5.
            gameView.scaleBase = CommonUtils.clampFloat(UApp.instance.getInt(100, "CURSOR_SIZE_MUL") * 0.01f, 0.5f, 1.4f);
            gameView.computeMetrics();
            final float iconSize = getResources().getDimension(R.dimen.tb_ico_sz);
            final float sizeMul = UApp.instance.getInt(100, "QUICKBAR_SIZE_MUL") * 0.01f;
            // With an icon size of 48 px, density 2 and a multiplier of 100 percent, items are 44
            // px wide and 57 px high (48 × 1.2 = 57.6, truncated).
            customToolbar.setItemWidth((int) ((iconSize - density * 2.0f) * sizeMul));
            customToolbar.setItemHeight((int) (iconSize * 1.2f * sizeMul));
            customToolbar.setMinCells(1,1);
            customToolbar.updateItemSizes();
            if (crossOutNumbers) {
                positionFloatingView();
            }
            setToolbarVisible(isCustomToolbarActive, false);
            clearItem.setImageResource(isCustomToolbarActive ? R.drawable.ic_qbar_on : R.drawable.ic_qbar);
            applyFullscreen();
            finishStart();
            checkRewardHint();
        }
    }

    @Override
    public final void onStop() {
        if (!editMode) {
            // Autosave happens only outside edit mode. The editor state is kept through
            // onSaveInstanceState instead.
            autosaveIfDue(true);
        }
        if (cellRenderer != null) {
            // The receivers are nulled after they are unregistered, so a later stop does not
            // unregister them a second time.
            unregisterReceiver(cellRenderer);
            cellRenderer = null;
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Fullscreen flags are applied again each time focus returns, because the system may
            // have changed them while focus was away.
            applyFullscreen();
        }
    }

    public final void closeHintDialog() {
        if (hintDialog != null) {
            hintDialog.dismiss();
            hintDialog = null;
        }
    }

    /**
     * Returns false before layout, when a size is still 0. For example, 1300×1000 counts as wide
     * (1300 > 1200), but 1200×1000 does not.
     */
    public final boolean isWideLayout() {
        if (contentLayout == null) return false;
        int w = contentLayout.getWidth();
        int h = contentLayout.getHeight();
        if (w == 0 || h == 0) return false;
        return w > h * 1.2;
    }

    public final void saveContinuePuzzle() {
        // Stores the owner name and, if present, the puzzle path together, then sets finishing2.
        UApp.instance.prefsDirty = true;
        UApp.instance.putString("CONTINUE_PUZZLE", gameState.getOwnerName());
        if (!CommonUtils.isNullOrEmpty(puzzleName)) {
            UApp.instance.putString("CONTINUE_PUZZLE_PATH", puzzleName);
        }
        UApp.instance.commit();
        finishing2 = true;
    }

    public final void updateToolbarSelection() {
        // Mark the item of the current tool
        for (int i = 0; i < 8; i++) {
            ToolbarItem btn = toolbarItems[i];
            if (btn != null) {
                btn.setSelected(MathUtil2.indexOfSlot(colOffset) == i);
            }
        }
        // Pick the item shown on the combined button, falling back to the first one
        ToolbarItem btnSel = null;
        // If the current tool has an item on bottomToolbar2, bottomSlotIndex follows it. If not,
        // the last remembered slot is kept, and if that is missing too, the first item is used.
        if (bottomSlotIndex != colOffset) {
            btnSel = bottomToolbar2.findItemById(MathUtil2.indexOfSlot(colOffset));
            if (btnSel != null) {
                bottomSlotIndex = colOffset;
            }
        }
        if (btnSel == null) {
            btnSel = bottomToolbar2.findItemById(MathUtil2.indexOfSlot(bottomSlotIndex));
            if (btnSel == null) {
                btnSel = bottomToolbar2.getFirstItem();
                if (btnSel == null) {
                    return;
                }
                // Maps the user index of the fallback item back to a slot value, so
                // bottomSlotIndex matches a button that exists.
                bottomSlotIndex = MathUtil2.slotMap(9)[btnSel.getUserInd()];
            }
        }

        eraseItem.setSelectedItem(btnSel);
        // The combined button shows its remembered item all the time, but it is marked selected
        // only when that item is the current tool.
        eraseItem.setSelected(colOffset == bottomSlotIndex);
    }

    public final void loadPuzzleState(HintResult hr) {
        // The hint data replaces the grid state before scrolling, so the cells in view already
        // show the hinted result.
        HintFinder.loadInto(gameState2, hr.data, true, false, false, null);
        if (hr.points != null && !hr.points.isEmpty()) {
            // The CellBounds flag is the inverse of the vertical orientation. Each point gives one
            // cell span of length 1 on hr.line; with null or empty points there is no scroll.
            final boolean isVer = hr.orientation == 1;
            CellBounds[] cells = new CellBounds[hr.points.size()];
            for (int i = 0; i < hr.points.size(); i++) {
                Util.Point p = (Util.Point) hr.points.get(i);
                cells[i] = new CellBounds(!isVer, p.x, hr.line, p.y, 1);
            }
            gameView.scrollToCells(cells, true, false, false, false);
        }
    }

    public final boolean hasSavedFile() {
        File f = getBackImageFile();
        // False when getBackImageFile returns null, when the path is missing, or when it names a
        // directory.
        return f != null && f.exists() && f.isFile();
    }

    public final void setToolbarItemState(int slotId, boolean visible, boolean enabled) {
        // bottomToolbar4 is searched first and bottomToolbar5 only when it has no match. If
        // neither has the id, nothing changes.
        ToolbarItem btn = bottomToolbar4.findItemById(slotId);
        if (btn == null) {
            btn = bottomToolbar5.findItemById(slotId);
        }
        if (btn != null) {
            // The visible argument sets enabled and the enabled argument sets transparency.
            btn.setEnabled(visible);
            btn.setTransparent(enabled);
        }
    }

    public final boolean clearMarks(boolean includeLocked) {
        boolean changed = false;
        for (int d = 0; d < 2; d++) {
            GridLine line = gameState2.lines[d];
            for (int i = 0; i < line.count; i++) {
                Cell cell = line.cells[i];
                // Without includeLocked, only unlocked cells are changed and they end unmarked.
                // With it, locked cells also end marked, so marked always follows locked
                // afterwards.
                if (includeLocked || !cell.locked) {
                    boolean newMarked = cell.locked;
                    if (cell.marked != newMarked) {
                        cell.marked = newMarked;
                        changed = true;
                    }
                }
            }
        }
        // True if any cell in either direction changed, so a caller can skip a redraw when nothing
        // changed.
        return changed;
    }

    public final void hideOpenComplete() {
        isIdle = false;
        isBigUi = false;
        findViewById(R.id.frame_open_complete).setVisibility(View.GONE);
        applyLayoutMode();
        // The completion frame is hidden and the layout applied before the game is reset; editing
        // on the board is turned on last.
        resetGame();
        setToolbarVisible(isCustomToolbarActive, false);
        gameView.isEditing = true;
    }

    public final boolean hasPendingChanges() {
        // Any positive blinkCount counts as pending changes; zero or a negative value does not.
        return blinkCount > 0;
    }

    public final void layoutLabelAndLine(TextView label, DiagonalLine diagLine, float centerY, int labelWidth, int lineWidth) {
        // Position the text label
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
        // The label is centred vertically on centerY by subtracting half its current height, so it
        // must already have been measured.
        labelParams.setMargins(labelWidth, (int) (centerY - label.getHeight() / 2), lineWidth, 0);
        // hasSelection puts the label on the right side of the parent (RelativeLayout rule 11) and
        // removes the left rule (9); without it, the reverse. Setting one rule and removing the
        // other stops both sides from being active at once.
        labelParams.addRule(hasSelection ? 11 : 9, -1);
        labelParams.addRule(hasSelection ? 9 : 11, 0);
        label.setLayoutParams(labelParams);
        // Position the diagonal line element
        final float lineExtra = 2.5f * density;
        RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) diagLine.getLayoutParams();
        // For example, with density 2, hasSelection set and lineWidth 100, the line is 50 + 5 = 55
        // px wide.
        lineParams.width = (hasSelection ? lineWidth : labelWidth) / 2 + (int) lineExtra;
        lineParams.setMargins(labelWidth / 2, (int) centerY, lineWidth / 2, 0);
        lineParams.addRule(hasSelection ? 11 : 9, -1);
        // Same right-or-left switch as the label, so the line always stays on the label's side.
        lineParams.addRule(!hasSelection ? 11 : 9, 0);
        diagLine.setLayoutParams(lineParams);
    }

}
