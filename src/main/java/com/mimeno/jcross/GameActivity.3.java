/*
 * Game-screen logic for a grid puzzle: it saves the edited grid to a file, runs a solver in the
 * background and shows its answer, and keeps toolbar buttons in step with the grid. saveGame sorts
 * the palette into flag bits, writes a binary record to a temporary file, moves it over the target
 * and then updates the shared folder index. solve copies the cell colours into a HintFinder, shows
 * a progress dialog and starts a SolverThread. applySolution takes a finished HintFinder, marks
 * the cells that differ for animated change, and zooms and scrolls onto them. updateToolbarState2
 * finds which items sit on mainToolbar or bottomToolbar3 and refreshes only those, through
 * updateItemStates/updateErrorStates and updateRewardStatus.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.app.backup.BackupManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.mimeno.util.Util;
import com.mimeno.views.LinearLayoutSwipe;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.TreeMap;
import unnamed.BoardAnimator;
import unnamed.SolveCallback;
import unnamed.CommonUtils;
import unnamed.CustomDialog;
import unnamed.BaseGame;
import unnamed.BaseActivity;
import unnamed.AdState;
import unnamed.MathUtil;
import unnamed.IndexUtil;
import unnamed.FolderItem;
import unnamed.Grid;
import unnamed.UserResourceEntry;
import unnamed.PuzzleLibrary;
import unnamed.CardState;
import unnamed.ActionTask;
import unnamed.SolverThread;
import unnamed.ClickHandler5;
import unnamed.HintFinder;

public class GameActivity extends BaseActivity {

    /**
     * Size of one cell in board units; applySolution multiplies it by 1.2 to leave a margin when
     * fitting the changed area to the view.
     */
    final static int BOARD_TILE_SIZE = 50;
    /**
     * Delay in milliseconds before solve runs hideToolbarTask.
     */
    final static int LOCK_HELPERS_TIME = 5000;

    /**
     * The grid that every method here reads or changes: saveGame writes it, solve copies it, and
     * applySolution animates its cells.
     */
    public final Grid gameState2 = new Grid();

    public Dialog dialog;
    public float scale = 1.0F;
    public final ActionTask hideToolbarTask = new ActionTask(this, 15);
    public final TreeMap clueMap = new TreeMap();
    /**
     * Filled by updateRewardStatus when the helper button is on a visible toolbar.
     */
    public final AdState answerState = new AdState();

    /**
     * applySolution sets these to the centre of the changed area, in pixels.
     */
    public float scrollX;
    public float scrollY;

    /**
     * solve(true) stores scrollX, scrollY and scale here before the solver starts.
     */
    public float pinchDistance;
    public float savedOffsetY;
    public float zoomLevel;
    public float zoomLevel2;
    public float scrollY2;
    public float animStart;
    public float animEnd;
    public int clickCount = 0;
    public int clickIndex = 0;

    public BaseGame gameState;

    public LinearLayoutSwipe swipeLayout;
    public Toolbar centerToolbar;
    public Toolbar bottomToolbar;
    public ToolbarItem menuItem;
    public Toolbar mainToolbar;
    public Toolbar bottomToolbar3;
    public Toolbar bottomToolbar5;

    // toolbar button items
    public ToolbarItem undoItem;
    public ToolbarItem clearAllItem;
    public ToolbarItem clearItem4;
    public ToolbarItem clearItem5;
    public ToolbarItem eraseItem;
    public ToolbarItem blinkingItem;

    public long startTime = 0L;
    public long lastActionTime;

    public boolean crossOutCompleteLine;

    public int fontSize;

    public boolean crossOutOnlyIfNum;

    public boolean autoFill;

    public int cellIndex = 1;

    public boolean autoCheck;

    public boolean gameStarted;
    public boolean autoHide;

    public ToolbarItem fontItem;
    public ToolbarItem pencilItem;
    public ToolbarItem bonusItem;
    public ToolbarItem hintItem;
    public BoardAnimator boardView;
    public ToolbarItem adButton;

    /**
     * canFill and canClear are recomputed by updateErrorStates on every call, so they only reflect
     * the grid at that moment.
     */
    public boolean canClear, canFill, isReadOnly, isHintLocked, hasPendingScroll;
    public boolean autoCrossOut;
    public boolean hasEditItems, hasRotateItem;
    /**
     * The visibility last applied by setToolbarVisible; a call that asks for the same value
     * returns early.
     */
    public boolean blockToolbarExpanded;
    public boolean allowFinish, editMode, gridShown, dirty;

    /**
     * After a successful save, historyIndex is copied into filledCount to record the saved
     * position.
     */
    public int historyIndex;
    public int filledCount;
    public int gameType;

    public int flagBits;

    public long saveIntervalMillis;

    public boolean animating;

    /**
     * Writes the grid to <path>.ujc in the puzzles directory and registers it in the folder index;
     * runnable runs only after a successful write. An empty path means save-as: a name is
     * generated first, and if writing fails the path is set back to null.
     */
    public final void saveGame(Runnable runnable) {
        final UserResourceEntry entry = (UserResourceEntry) gameState;

        boolean saveAs = TextUtils.isEmpty(entry.path);
        boolean success = false;

        Grid grid = gameState2;
        boolean flag = grid.colored;
        int paletteSize = 0;
        boolean isUnord = false;
        boolean isSimColors = false;

        // The colour checks apply only to coloured grids; for other grids paletteSize stays 0 and
        // both flags stay false.
        if (flag) {
            if (grid.isUnordered()) {
                for (CardState cardState : grid.cells) {
                    if (cardState.color == -1) {
                        isUnord = true;
                        break;
                    }
                }
            }
            int[] palette = grid.palette;
            paletteSize = palette.length;
            // More than 10 colours, or an unordered grid with an empty cell, counts as similar
            // without any pairwise check.
            if (isUnord || palette.length > 10) {
                isSimColors = true;
            } else {
                // two palette colours closer than 50 in weighted RGB distance count as similar
                compare:
                for (int i = 1; i < palette.length; i++) {
                    for (int j = 0; j < i; j++) {
                        int color1 = palette[i];
                        int color2 = palette[j];
                        int red1 = color1 >> 16 & 0xFF;
                        int red2 = color2 >> 16 & 0xFF;
                        double meanRed = (red1 + red2) / 2;
                        double dRed = red1 - red2;
                        double dGreen = (color1 >> 8 & 0xFF) - (color2 >> 8 & 0xFF);
                        double dBlue = (color1 & 0xFF) - (color2 & 0xFF);
                        if (!(Math.sqrt(((255.0 - meanRed) / 256.0 + 2.0) * dBlue * dBlue
                                + (4.0 * dGreen * dGreen + (meanRed / 256.0 + 2.0) * dRed * dRed)) >= 50.0)) {
                            isSimColors = true;
                            break compare;
                        }
                    }
                }
            }
        }

        entry.setFlags(0x40, isUnord);
        entry.setFlags(0x80, isSimColors);
        // -0xF01 clears bits 8–11; the next line puts the low four bits of the palette size there,
        // so a palette of 5 gives 0x500.
        entry.flags &= -0xF01;
        byte b = (byte) paletteSize;
        entry.flags |= (0xF00 & (b << 8));

        if (saveAs) {
            String fileName = PuzzleLibrary.generateFileName(entry);
            // If no name can be generated, nothing is written and the method returns after the
            // failure toast.
            if (TextUtils.isEmpty(fileName)) {
                UApp.showToast(this, getString(R.string.save_failed), true);
                return;
            }
            entry.path = fileName;
        }
        entry.width = (byte) grid.width;
        entry.height = (byte) grid.height;

        File dir;
        // With no path or no puzzles directory, success stays false and the failure branch below
        // runs.
        if (!TextUtils.isEmpty(entry.path) && (dir = PuzzleLibrary.getPuzzlesDir(true)) != null) {
            String s = IndexUtil.concat(new StringBuilder(), entry.path, ".ujc");
            // The temporary name is the target name plus a random number from 0 to 65535 and
            // ".tmp", in the same directory; the target is touched only by replaceFile after the
            // temporary file is complete.
            String s1 = MathUtil.builder(s, ".").append(new Random().nextInt(65536)).append(".tmp").toString();
            File file2 = new File(dir, s);
            File file = new File(dir, s1);
            try {
                FileOutputStream fostream = new FileOutputStream(file);
                DataOutputStream dostream = new DataOutputStream(fostream);
                try {
                    // Field order: a fixed int, two ints, the low 24 flag bits, the premultiplied
                    // flag, width, height, four short strings, an int, then the image block; any
                    // reader must follow this order.
                    dostream.writeInt(444714309);
                    dostream.writeInt(1);
                    dostream.writeInt(0);
                    dostream.writeInt(entry.flags & 0xFFFFFF);
                    dostream.writeInt(entry.isPremultiplied() ? 1 : 0);
                    dostream.writeInt(grid.width);
                    dostream.writeInt(grid.height);
                    CommonUtils.writeShortString(dostream, entry.name);
                    CommonUtils.writeShortString(dostream, entry.altName);
                    CommonUtils.writeShortString(dostream, entry.label);
                    CommonUtils.writeShortString(dostream, "");
                    dostream.writeInt(0);
                    // The PNG is built in memory so that its byte length can be written before its
                    // bytes.
                    ByteArrayOutputStream bostream = new ByteArrayOutputStream(1024);
                    Bitmap bmp = grid.createBitmap(false);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, bostream);
                    bmp.recycle();
                    bostream.close();
                    byte[] imageData = bostream.toByteArray();
                    dostream.writeInt(imageData.length);
                    dostream.write(imageData);
                    dostream.writeInt(0);
                    dostream.flush();
                } finally {
                    // The stream is closed even when a write throws; the IOException then reaches
                    // the catch below.
                    dostream.close();
                }

                UApp.replaceFile(file, file2);
                file2.getPath();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                UApp.reportException(e, false);
                // On failure the temporary file is removed and success stays false.
                file.delete();
            }
        }
        if (success) {
            if (saveAs) {
                // Save-as adds a copy, so later edits to the live entry don't change the listed
                // one; it goes to the front of the list and into the map under its path before the
                // order is saved.
                final UserResourceEntry entry2 = new UserResourceEntry();
                entry2.copyFrom(entry);
                FolderItem folder = FolderItem.instance;
                folder.entries.add(0, entry2);
                folder.entryMap.put(entry2.path, entry2);
                PuzzleLibrary.saveUserOrder();
            } else {
                // Overwrite updates the listed entry with the same path, clears its packedFlags
                // and deletes its saves; if none is found, only the toast and the backup notice
                // follow.
                UserResourceEntry entry2 =
                        (UserResourceEntry) FolderItem.instance.entryMap.get(entry.path);
                if (entry2 != null) {
                    entry2.copyFrom(entry);
                    entry2.packedFlags = 0;
                    entry2.deleteSaves();
                }
            }
            UApp.showToast(this, getString(R.string.successfully_saved), false);
            // Tells the Android backup service that app data changed.
            new BackupManager(this).dataChanged();
        } else {
            if (saveAs) {
                entry.path = null;
            }
            UApp.showToast(this, getString(R.string.save_failed), true);
        }
        if (success) {
            filledCount = historyIndex;
            allowFinish = isHintMode();
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Does nothing unless updateToolbarState2 found an edit item on a visible toolbar; fontItem
     * and bonusItem then follow canFill, and eraseItem follows canClear.
     */
    public final void updateItemStates() {
        if (!hasEditItems) {
            return;
        }

        updateErrorStates();
        fontItem.setEnabled(canFill);
        eraseItem.setEnabled(canClear);
        bonusItem.setEnabled(canFill);
    }

    /**
     * With flag set, the current scroll and scale are kept and the board enters editing before the
     * solver runs. The grid is made inactive first, and the dialog is shown before the
     * SolverThread starts.
     */
    public final void solve(boolean flag, SolveCallback cb) {
        gameState2.setActive(false);
        if (flag) {
            hasPendingScroll = true;
            gridShown = true;
            pinchDistance = scrollX;
            savedOffsetY = scrollY;
            zoomLevel = scale;
            boardView.isEditing = true;
            boardView.refreshHud();
        }

        SolverThread t = null;

        saveIntervalMillis = System.currentTimeMillis();
        isHintLocked = false;
        flagBits |= 0x100010;

        HintFinder ws = new HintFinder();
        ws.grid = gameState2;
        byte[] arr = new byte[ws.grid.cellCount];
        // Copies in row-major order, so k = j*width + i; in a grid 3 wide, cell (1,2) goes to
        // index 7. Negative colours such as -1 become 0.
        for (int j = 0, k = 0; j < ws.grid.height; j++) {
            for (int i = 0; i < ws.grid.width; i++, k++) {
                byte color = ws.grid.getCell(i, j).color;
                arr[k] = (byte) (color >= 0 ? color : 0);
            }
        }
        ws.input = arr;
        ws.cancelled = false;
        ws.timedOut = false;
        ws.finished = false;

        dialog = CustomDialog.createProgressDialog(this, getString(R.string.solving), true);
        dialog.setOnDismissListener(new ClickHandler5(4, this, ws, false));

        // Posted before the dialog is shown, so the task runs LOCK_HELPERS_TIME after solving
        // starts.
        getHandler().postDelayed(hideToolbarTask, LOCK_HELPERS_TIME);
        dialog.show();

        t = new SolverThread(this, ws, flag, cb);
        t.start();
    }

    /**
     * The answer helper is enabled in edit mode, when read-only or premium, or when the game is
     * unavailable or hidden. Otherwise the stored REWARDED_ANSWER_TIME and a 300000 ms window go
     * to UApp.isWithinPeriod, and a true result sets rewarded; rewardTime and rewardActive are
     * assigned only on this path.
     */
    public final void updateRewardStatus(AdState jg) {
        boolean premium = UApp.instance.isPremium();
        jg.premium = premium;
        boolean showAnswer = editMode || isReadOnly || premium ||
                (!gameState.isAvailable() || gameState.isHidden());
        jg.enabled = showAnswer;
        // show single answer reward
        if (!showAnswer &&
                (jg.rewardActive = UApp.isWithinPeriod(jg.rewardTime = UApp.instance.getLongPref("REWARDED_ANSWER_TIME"),
                        5 * 60 * 1000L))) {
            jg.rewarded = true;
        }
    }

    /**
     * canClear becomes true when any cell is marked; canFill when an unmarked cell has a colour
     * and isn't fixed. Clue-line cells are scanned outside edit mode only, and only while one flag
     * is still false; for them the fixed check is skipped.
     */
    public final void updateErrorStates() {
        canFill = false;
        canClear = false;

        final Grid grid = gameState2;
        for (CardState cardState : grid.cells) {
            if (cardState.marked) {
                canClear = true;
            } else if (cardState.color != -1 && !cardState.isFixed()) {
                canFill = true;
            }
            if (canFill && canClear) {
                break;
            }
        }

        if (!editMode && (!canFill || !canClear)) {
            for (int j = 0; j < 2; j++) {
                for (CardState cardInfo : grid.clueLines[j].cells) {
                    if (cardInfo.marked) {
                        canClear = true;
                    } else if (cardInfo.color != -1) {
                        canFill = true;
                    }
                    if (canFill && canClear) {
                        break;
                    }
                }
            }
        }
    }

    public final void applySolution(HintFinder ws, boolean fillit) {
        Rect filledArea = null;
        int filledCount = 0;
        Util.Point pt = null;
        boolean filled = false;
        if (ws.solution != null) {
            for (int j = 0, k = 0; j < ws.grid.height; j++) {
                for (int i = 0; i < ws.grid.width; i++, k++) {
                    final byte requiredColor = ws.solution[k];
                    // A solution byte of 0 means an empty cell (-1); any other value is the colour
                    // itself.
                    byte prevValue = requiredColor == 0 ? -1 : requiredColor;
                    CardState cardInfo = ws.grid.cells[k];
                    boolean wrongv = cardInfo.color != prevValue && prevValue == -1;
                    boolean wrongv2 = cardInfo.color != prevValue;
                    // With fillit, only cells that should be empty but aren't are changed;
                    // otherwise every mismatch is. Each one gets nextColor and an animation, and
                    // the shared CardState.changePending is set.
                    if (fillit ? wrongv : wrongv2) {
                        cardInfo.nextColor = prevValue;
                        cardInfo.animType = 6;
                        CardState.changePending = true;
                        cardInfo.animSpeed = 0.3F;
                        // The first changed cell starts the rectangle and the scroll target; later
                        // cells widen it. Coordinates are inclusive cells, so width is right + 1 -
                        // left.
                        if (filledCount++ == 0) { // init clipping rect
                            pt = new Util.Point(i, j);
                            filledArea = new Rect(i, j, i, j);
                        } else {
                            filledArea.union(i, j);
                        }
                        filled = true;
                    }
                }
            }
        }

        if (filled && pt != null) {
            boardView.scrollToRect(true, new Rect(pt.x, pt.y, pt.x, pt.y), false, false);
        }

        if (filled && filledArea != null) {
            // Example: changes in columns 2–4 of row 0 give 3*50*1.2 = 180 by 60, so scale =
            // min(viewWidth/180, viewHeight/60).
            float choiceWidth = (filledArea.right + 1 - filledArea.left) * BOARD_TILE_SIZE * 1.2F;
            float choiceHeight = (filledArea.bottom + 1 - filledArea.top) * BOARD_TILE_SIZE * 1.2F;
            if (choiceWidth != 0.0F && choiceHeight != 0.0F) {
                scale = Math.min(boardView.viewWidth / choiceWidth,
                        boardView.viewHeight / choiceHeight);
                boardView.refreshBoard();
            }
            // The centre in cells: (2 + 4 + 1) / 2 = 3.5 for that example, which becomes 3.5 *
            // cellWidth pixels.
            float posX = (filledArea.left + filledArea.right + 1) * 0.5F;
            float posY = (filledArea.top + filledArea.bottom + 1) * 0.5F;
            scrollX = posX * boardView.cellWidth;
            scrollY = posY * boardView.cellHeight;
            gridShown = false;
        }

        boardView.refreshHud();
    }

    public final void updateToolbarState2() {
        // The menu arrow shows when the bottom toolbar holds more than one element or autoHide is
        // on.
        menuItem.showMenuArrow = bottomToolbar.getElementsCount() > 1 || autoHide;
        menuItem.invalidate();
        hasEditItems = isInToolbars(fontItem) || isInToolbars(eraseItem) || isInToolbars(bonusItem);
        boolean hasHelpers = isInToolbars(adButton);
        hasRotateItem = isInToolbars(clearAllItem);

        if (hasEditItems) {
            updateItemStates();
        }
        if (hasHelpers) {
            AdState jg = answerState;
            updateRewardStatus(jg);
            adButton.setEnabled(jg.enabled);
        }
        if (hasRotateItem && !editMode && hasRotateItem) {
            // Outside edit mode, the rotate icon shows whether the grid is currently rotated.
            clearAllItem.setImageResource(gameState2.rotated ?
                    R.drawable.ic_rotate_back : R.drawable.ic_rotate);
        }
    }

    /**
     * True only when the item's parent is mainToolbar or bottomToolbar3; null gives false.
     */
    public final boolean isInToolbars(ToolbarItem item) {
        if (item == null) {
            return false;
        }
        final Toolbar tb = item.getParentToolbar();
        return tb == mainToolbar || tb == bottomToolbar3;
    }

    public final void setToolbarVisible(View view, boolean visible) {
        // Returns early when hiding while autoHide is on, when showing during an animation, or
        // when nothing would change.
        if (!visible && autoHide || (visible && animating) || visible == blockToolbarExpanded) {
            return;
        }
        if (visible) {
            // The view counts as the active item only if it is a ToolbarItem with origItem set; it
            // becomes draggedItem, or clears an earlier one, and the toolbar is placed next to
            // menuItem.
            ToolbarItem activeItem =
                    view instanceof ToolbarItem && ((ToolbarItem) view).origItem != null
                            ? (ToolbarItem) view : null;
            if (bottomToolbar.draggedItem != null || activeItem != null) {
                bottomToolbar.draggedItem = activeItem;
                positionToolbar(menuItem, bottomToolbar, 0.0F, true);
            }
            setTopBarShown(false, true);
            // Opening the toolbar stops the menu button from blinking.
            if (blinkingItem == menuItem) {
                blinkingItem.setBlinking(false, false);
                blinkingItem = null;
            }
        }
        // With animations, showing makes the toolbar visible at once while the flip runs; hiding
        // leaves it visible and posts ActionTask 18 after 100 ms. Without animations it simply
        // turns INVISIBLE.
        if (CardState.animationsEnabled) {
            animateFlip(bottomToolbar, visible);
            if (visible) {
                bottomToolbar.setVisibility(View.VISIBLE);
            } else {
                getHandler().postDelayed(new ActionTask(this, 18), 100L);
            }
        } else if (visible) {
            bottomToolbar.setVisibility(View.VISIBLE);
        } else {
            bottomToolbar.setVisibility(View.INVISIBLE);
        }
        blockToolbarExpanded = visible;
        refreshLayout();
    }
}
