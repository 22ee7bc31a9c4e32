/*
 * Game screen that keeps the puzzle board, its toolbars and its panels in step. The board lives in
 * gameState2, and the two colorLayers slots hold per-layer view settings. serializeState reads
 * both into a fixed-order byte record. applyTool turns the current mode into a source cell state,
 * and applyToCells rewrites every matching cell. updateDoneMarks tallies clue numbers per palette
 * color to mark finished colors. consumeItem spends one-time bonuses or inventory items through
 * the shared BoardState.instance and then updates that item's toolbar button.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeno.views.LinearLayoutSwipe;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import unnamed.BaseActivity;
import unnamed.BaseGame;
import unnamed.BoardAnimator;
import unnamed.BoardState;
import unnamed.CardState;
import unnamed.Cell;
import unnamed.CellSlot;
import unnamed.ClueNumber;
import unnamed.CommonUtils;
import unnamed.CounterState;
import unnamed.DialogDismissListener;
import unnamed.DialogUtils;
import unnamed.Grid;
import unnamed.GridLine;
import unnamed.IndexedAction;
import unnamed.Inventory;
import unnamed.Item2;
import unnamed.PackGame;
import unnamed.PaletteAction;
import unnamed.PaletteAdapter;
import unnamed.PaletteClickListener;
import unnamed.PaletteColorSlot;
import unnamed.PuzzlePack;
import unnamed.TaskHelper;

public class GA extends BaseActivity {

  public int compIndex;
  public float sideMargin;
  public ToolbarItem pencilItem;
  public boolean eraserHidden;
  public boolean hasPendingInput;
  public BoardAnimator boardView;
  public LinearLayout bottomBar;
  public boolean autoCheck;
  public RelativeLayout rootLayout;
  public boolean isMuted;
  public boolean gameStarted;
  public LinearLayoutSwipe swipeLayout;
  public int activeToolIndex;
  public LinearLayout bottomBar3;
  public int historyIndex;
  public ProgrBarRRect progressBar2;
  public int filledCount;
  public boolean allowFinish;
  public int backBtnMode;
  public Bitmap backgroundBitmap;
  public boolean flipCursorOnEdge;
  public boolean hasRightBar;
  public ArrayList candidateList;
  public Toolbar leftToolbar;
  public BaseGame gameState;
  public boolean hintShowCompleted;
  public Toolbar leftToolbar2;
  public boolean hintShowWords;
  /**
   * Per palette index, the number of clue numbers of that color. It is reallocated together with
   * cellCorrectCount and colHighlights whenever the palette length changes, so all three always
   * have the same length.
   */
  public int[] cellColors;
  public int currentLevel;
  public ToolbarItem checkItem6;
  /**
   * Per palette index, how many of that color's clue numbers have a clue cell in state 0.
   */
  public int[] cellCorrectCount;
  public Toolbar bottomToolbar3;
  public boolean editMode;
  /**
   * Last state pushed to each palette button: bit 0 means done, bit 1 means marked. It lets
   * updateDoneMarks skip buttons whose state has not changed.
   */
  public int[] colHighlights;
  public boolean dirty2;
  public int cursorX;
  public ToolbarItem bonusItem;
  public int cursorY;
  public int changeCount;
  public Toolbar bottomToolbar4;
  public int boardSize;
  public Toolbar bottomToolbar5;
  public ToolbarItem pinToggleItem;
  public float cellAlpha;
  public int blankCount;
  public ToolbarItem clearItem5;
  public ToolbarItem clearItem4;
  public boolean dirty;
  public int compHovIndex;
  public ToolbarItem changeModeItem;
  public ToolbarItem checkItem;
  public int checksum;
  public int gameType;
  public boolean dragInProgress;
  public ToolbarItem clearItem3;
  public ToolbarItem menuItem2;
  public boolean colorBlindMode;
  public long startTime2;
  public ToolbarItem fillItem2;
  public boolean autoCheck4;
  public float scrollX;
  public ToolbarItem cursorItem;
  public int flagBits;
  public boolean halfSolved;
  public float scrollY;
  public boolean cellsMarked;
  public SeekBar zoomSeekBar;
  public int currentMode2;
  public boolean bonusDisabled;
  public View overlay;
  /**
   * Any nonzero value counts as hint mode. serializeState records only seven specific values;
   * other nonzero values leave no flag bits.
   */
  public int hintMode;
  public float tapZoomTarget;
  public View anchorView;
  public boolean compactLayout;
  public TextView zoomTextView;
  public float referenceDPI;
  public boolean needsRedraw;
  public float zoomLevel;
  public float zoomLevel2;
  public float baseScale;
  public boolean introOverride;
  public boolean zoomOnTap;
  public float angleStep;
  public boolean animating;
  public final Grid gameState2 = new Grid();
  public long startTime = 0L;
  public float scale = 1.0F;
  /**
   * Two layer slots whose enabled flag, mode, zoom and scroll are all written by serializeState.
   */
  public final CellSlot[] colorLayers = { new CellSlot(), new CellSlot() };

  /**
   * Writes a big-endian record through DataOutputStream. The order of the writes is the format, so
   * any reader must follow the same sequence. accumulatePlayTime runs before anything is written.
   */
  public final byte[] serializeState() {
    try {
      accumulatePlayTime();

      ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
      DataOutputStream dos = new DataOutputStream(baos);

      Grid grid = gameState2;
      CellSlot layer0 = colorLayers[0];
      // base format flags, bit 0 tells whether the first layer is enabled
      int flags = layer0.enabled ? 16677 : 16676;
      CellSlot layer1 = colorLayers[1];
      if (layer1.enabled)
        flags |= 2;

      GridLine[] sides = grid.clueSides;
      if (grid.colored)
        flags |= 0x18;
      if (autoCheck)
        flags |= 0x40;
      if (isMuted)
        flags |= 0x80;
      if (halfSolved)
        flags |= 0x200;
      // Each listed value sets bits 10–11 and possibly bit 13. For example, 0x6D gives 3072 (bits
      // 10 and 11), and 0xB6 gives 9216 (bits 13 and 10).
      if (hintMode != 0)
        flags |= hintMode == 0x14 ? 1024
          : hintMode == 0x2C ? 2048
          : hintMode == 0x6D ? 3072
          : hintMode == 0x96 ? 8192
          : hintMode == 0xB6 ? 9216
          : hintMode == 0xD4 ? 10240
          : hintMode == 0x102 ? 11264
          : 0;
      if (cellsMarked)
        flags |= 0x1000;
      if (layer0.mode != 1)
        flags |= 0x10000;
      if (layer1.mode != 1)
        flags |= 0x40000;
      if (colorBlindMode)
        flags |= 0x100000;
      if (bonusDisabled)
        flags |= 0x200000;
      if (compactLayout)
        flags |= 0x400000;
      // gameType is masked to 5 bits and placed at bits 24–28, above every flag set here. For
      // example, a gameType of 33 is stored as 1.
      dos.writeInt(flags | ((gameType & 0x1F) << 24));
      dos.writeInt(grid.width);
      dos.writeInt(grid.height);

      dos.writeInt(sides[0].depth);
      dos.writeInt(sides[1].depth);
      // An uncolored grid writes a count of 0 and then no palette entries and no markedColors. A
      // colored grid writes the count, each entry, then markedColors.
      dos.writeInt(grid.colored ? grid.palette.length : 0);
      if (grid.colored) {
        for (int idx = 0; idx < grid.palette.length; idx++) {
          dos.writeInt(grid.palette[idx]);
        }
        dos.writeInt(grid.markedColors);
      }
      // X goes in the low 16 bits and Y in the high 16 bits, so X=3 and Y=5 give 0x00050003.
      // Higher bits of either value are dropped.
      dos.writeInt((cursorX & 0xFFFF) | ((cursorY & 0xFFFF) << 16));
      // Scroll offsets are truncated to whole ints, so fractions are lost.
      dos.writeInt((int) scrollX);
      dos.writeInt((int) scrollY);
      dos.writeFloat(scale);
      dos.writeInt(grid.colored ? activeToolIndex : 0);

      // Each cell takes one byte, the low 8 bits of packWriteWord. No length is written before the
      // board cells or before the clue cells of side 0 and side 1.
      for (CardState cell : grid.cells) {
        dos.writeByte(cell.packWriteWord());
      }
      for (int j = 0; j < 2; j++) {
        for (CardState cell : sides[j].clueCells) {
          dos.writeByte(cell.packWriteWord());
        }
      }
      dos.writeFloat(colorLayers[0].zoom);
      dos.writeFloat(colorLayers[1].zoom);
      dos.writeInt((int) colorLayers[0].scrollX);
      dos.writeInt((int) colorLayers[1].scrollX);
      dos.writeInt((int) colorLayers[0].scrollY);
      dos.writeInt((int) colorLayers[1].scrollY);
      dos.writeInt(checksum);
      // boardSize and changeCount share one int, 16 bits each, with boardSize low.
      dos.writeInt((boardSize & 0xFFFF) | ((changeCount & 0xFFFF) << 16));
      dos.writeInt(0);
      dos.flush();
      dos.close();
      return baos.toByteArray();
    } catch (IOException ex) {
      UApp.logException(ex, false);
      return null;
    }
  }

  /**
   * The score comes from BoardState.computeHash only when the board is editable and a tournament
   * exists; otherwise it is 0. The score is shown as text on cursorItem and as the fraction
   * score/bonusScore on progressBar2.
   */
  public final void updateHintBar(boolean updateText, boolean updateProgress, boolean animate, boolean reset) {
    boolean active = canEditBoard() && BoardState.instance.hasTournament(false);
    int score = active ? BoardState.instance.computeHash() : 0;
    if (updateText && cursorItem != null) {
      cursorItem.setBarText(0, String.valueOf(score));
    }
    if (updateProgress) {
      // The bar shows when active or reset and the board is not changed. If snapping is off or the
      // bar is hidden, both the animation and the reset are dropped.
      boolean visible = (active || reset) && !BoardState.instance.changed;
      if (!CardState.snapEnabled || !visible) {
        animate = false;
        reset = false;
      }
      progressBar2.setVisibility(visible ? View.VISIBLE : View.GONE);
      if (visible) {
        int total = BoardState.instance.bonusScore;
        // A score of 30 against a total of 120 gives 0.25. A total of 0 yields 0 instead of
        // dividing by zero, and a reset always aims at 0.
        float v = (reset || total == 0) ? 0 : (float) score / total;
        if (animate) {
          if (progressBar2.animDuration != 0) {
            progressBar2.progress = progressBar2.targetProgress; // end previous animation immediately
            progressBar2.animDuration = 0;
          }
          progressBar2.startProgress = progressBar2.progress;
          progressBar2.targetProgress = CommonUtils.clampFloat(v, 0, 1);
          // A change under 0.001 is applied directly instead of starting a 500 ms animation.
          if (Math.abs(progressBar2.targetProgress - progressBar2.startProgress) < 0.001f) {
            progressBar2.setProgr(v);
          } else {
            progressBar2.animDuration = 500;
            progressBar2.animStartTime = AnimationUtils.currentAnimationTimeMillis();
            progressBar2.invalidate();
          }
          if (reset) {
            // Task 24 is posted after the same 500 ms the animation takes.
            getHandler().postDelayed(new TaskHelper(this, 24), 500);
            return;
          }
        } else {
          progressBar2.setProgr(v);
        }
      }
    }
  }

  /**
   * Tries one-time bonus sources first and falls back to the inventory. Returns false only when
   * nothing was consumed. On success it stamps the last-consume time and refreshes the item's
   * toolbar button.
   */
  public final boolean consumeItem(int itemId, boolean update) {
    BoardState bs = BoardState.instance;
    Inventory inventory = bs.inventory;
    CounterState counter = bs.stats;

    int oldCount = inventory.getCount(itemId);
    // true when a one-time bonus was used instead of an inventory item
    boolean bonusConsumed;

    // Item 10 has two bonus sources, tried in order: bonusDisabled when autoCheck4 is set, then
    // cellsMarked when BoardState bit 19 is set. Each flag is set once used, so each source works
    // only once.
    if (itemId == 10 && !bonusDisabled && autoCheck4) {
      bonusDisabled = true;
      counter.counters.add(275, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_gldkat", false);
      bonusConsumed = true;
    } else if (itemId == 10 && !cellsMarked && bs.isBitSet(19)) {
      cellsMarked = true;
      counter.counters.add(79, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_shokat", false);
      bonusConsumed = true;
    } else if (itemId == 19 && !bs.flagB && autoCheck4) {
      bs.flagB = true;
      counter.counters.add(276, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_gldgun", false);
      bonusConsumed = true;
    } else if (itemId == 19 && !bs.autoMode && bs.isBitSet(18)) {
      bs.autoMode = true;
      counter.counters.add(78, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_shogun", false);
      bonusConsumed = true;
    } else if (itemId == 126 && !bs.finished && bs.isBitSet(34)) {
      bs.finished = true;
      counter.counters.add(95, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_cinema", false);
      bonusConsumed = true;
    } else if (itemId == 99) {
      if (bs.finished2 || !bs.isBitSet(39)) return false;
      bs.finished2 = true;
      counter.counters.add(99, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_solver1", false);
      bonusConsumed = true;
    } else {
      if (!inventory.consume(itemId, 1)) return false;
      counter.counters.add(itemId, 1);
      if (update) bs.markChanged(true);
      UApp.instance.reportEvent("gu_consume_" + itemId, false);
      // If a successful consume leaves the count unchanged, flagBits bit 0x20 is set.
      if (oldCount == inventory.getCount(itemId)) {
        flagBits |= 0x20;
      }
      bonusConsumed = false;
    }
    // Recorded for every successful consumption, bonus or inventory.
    UApp.instance.putPrefLong("GUILD_LAST_CONSUME_TIME", System.currentTimeMillis());
    // Item 111 has no button updated here; only the hint buttons are refreshed.
    if (itemId == 111) {
      updateHintButtons();
      return true;
    }
    // The button is looked up in bottomToolbar4 first, then in bottomToolbar5.
    Toolbar parentTb = bottomToolbar4;
    ToolbarItem item = parentTb.findItemById(itemId);
    if (item == null) {
      parentTb = bottomToolbar5;
      item = parentTb.findItemById(itemId);
    }
    if (item != null) {
      int count;
      boolean selected;
      if (itemId == 99) {
        count = 0;
        selected = false;
      } else {
        count = inventory.getCount(itemId);
        if (bonusConsumed) {
          // After a bonus, a selected item shows one more than its inventory count. For example, 2
          // in stock shows 3.
          selected = shouldHandleKey(itemId);
          if (selected) count++;
        } else {
          selected = false;
        }
      }
      // At zero the button is removed. In bottomToolbar5, if the item's minLevel is neither 0 nor
      // 10 and at most one item of that value remains, the whole bar is hidden and the toolbars
      // rebuilt instead.
      if (count == 0) {
        if (parentTb == bottomToolbar5) {
          int category = ((Item2) BoardState.activeItemsById.get(itemId)).minLevel;
          if (category != 0 && category != 10 && countItemsOfType(category) <= 1) {
            setBottomBarShown(0, false);
            rebuildToolbars();
            return true;
          }
        }
        parentTb.removeElement(item, true);
        return true;
      }
      if (bonusConsumed) {
        item.setImageResource(pickHintIcon((Item2) BoardState.activeItemsById.get(itemId)));
        if (!selected) item.setBarColor(0, getResources().getColor(R.color.gamebar_text), false);
      }
      item.setBarText(0, String.valueOf(count));
      // updateToolbarItem runs only for inventory consumption; bonus use changes the icon and
      // colour instead.
      if (!bonusConsumed) {
        updateToolbarItem(item, itemId);
      }
    }
    return true;
  }

  /**
   * Returns false when introOverride is set, or for a pack game whose pack is missing or is one of
   * the three intro ids. All other games, including non-pack games, return true.
   */
  public final boolean isNonIntroPuzzle() {
    if (!introOverride) {
      if (gameState instanceof PackGame) {
        PuzzlePack pack = gameState.getPack();
        if (pack == null || CommonUtils.strEquals(pack.id, "5x5") || CommonUtils.strEquals(pack.id, "10x10")
            || CommonUtils.strEquals(pack.id, "color_intro")) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Only colored grids with a palette file get the dialog. It fills 20 slots from the file, titles
   * itself for saving or loading, and adds long-click and menu actions only when loading outside
   * edit mode. Both locked-index prefs default to -1.
   */
  public final void showPaletteDialog(boolean save) {
    if (gameState2.colored) {
      File file = getPaletteFile(false);
      if (file != null) {
        int lockedPalette = UApp.instance.getPrefInt(-1, "LOCKED_PALETTE_IND");
        int lockedBkColor = UApp.instance.getPrefInt(-1, "LOCKED_PALETTE_BK_COLOR_IND");
        PaletteAdapter adapter = new PaletteAdapter(this, save, editMode, lockedPalette, lockedBkColor);
        for (int idx = 0; idx < 20; idx++) {
          adapter.palettes[idx] = loadPalette(file, idx);
        }
        Dialog dialog = new Dialog(this);
        DialogUtils.setup(dialog, true, true);
        dialog.setCanceledOnTouchOutside(true);
        adapter.clickListener = new PaletteClickListener(this, save, adapter, dialog);
        if (!editMode && !save) {
          adapter.longClickListener = new IndexedAction(this, 11, adapter);
          adapter.menuListener = new PaletteAction(this, adapter, 1);
        }
        View view = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.dlg_palette, null);
        BaseActivity.enableSoundFxReqByPref(view);
        ((TextView) view.findViewById(R.id.title))
          .setText(getString(save ? R.string.save_palette : R.string.load_palette));
        ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
        view.findViewById(R.id.btnCancel).setOnClickListener(new DialogDismissListener(dialog, 0));
        dialog.setContentView(view);
        dialog.show();
      }
    }
  }

  public final void updatePanelLayout(boolean relayout, boolean animate, boolean previousState) {
    // Only backBtnMode 1 animates, and only when eraserHidden differs from previousState and
    // animations are enabled.
    if (backBtnMode != 1 || eraserHidden == previousState || !CardState.animationsEnabled) animate = false;

    // Mode 2 always shows the overlay, mode 1 shows it while eraserHidden is set, and every other
    // mode hides it.
    boolean shown = backBtnMode == 2 || backBtnMode == 1 && eraserHidden;
    if (zoomSeekBar != null) {
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) zoomSeekBar.getLayoutParams();
      // For example, sideMargin 20 and referenceDPI 2 give a left margin of 30 px.
      mlp.leftMargin = shown && hasPendingInput ? (int) sideMargin + (int) (5 * referenceDPI) : 0;
      zoomSeekBar.setLayoutParams(mlp);
      if (hasRightBar) {
        ViewGroup.MarginLayoutParams barParams = (ViewGroup.MarginLayoutParams) anchorView.getLayoutParams();
        barParams.rightMargin = backgroundBitmap != null && !hasPendingInput
          ? (int) getResources().getDimension(R.dimen.layback_bar_w) : 0;
        anchorView.setLayoutParams(barParams);
      }
    }
    if (animate) {
      Animation anim;
      if (shown)
        anim = new TranslateAnimation(0, 0, -overlay.getHeight(), 0);
      else
        anim = new TranslateAnimation(0, 0, 0, -overlay.getHeight());
      anim.setDuration(160);
      anim.setInterpolator(new AccelerateDecelerateInterpolator());
      overlay.startAnimation(anim);
      // Showing sets VISIBLE at once. Hiding is deferred by task 13 for the same 160 ms so the
      // slide-out stays visible.
      if (shown) {
        overlay.setVisibility(View.VISIBLE);
      } else getHandler().postDelayed(new TaskHelper(this, 13), 160);
    } else overlay.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    if (relayout) refreshLayout();
  }

  /**
   * Rewrites every cell selected by sourceState and returns true if at least one changed. -2
   * selects states -17 to -2, -33 selects cells passing isValidState, and any other value needs an
   * exact match.
   */
  public final boolean applyToCells(int sourceState, int newState, int replacement) {
    Grid grid = gameState2;
    boolean modified = false;
    CardState[] cells = grid.cells;
    for (CardState cell : cells) {
      // -0xFFFF marks a cell that is left unchanged
      int stateToSet;
      if (sourceState == -2) {
        byte current = cell.state;
        if (current > -2 || current <= -18) stateToSet = -0xFFFF;
        else if (newState == 1 && grid.colored) stateToSet = -1 - current;
        else stateToSet = newState;
      } else if (sourceState == -33) {
        if (!cell.isValidState()) stateToSet = -0xFFFF;
        else stateToSet = newState;
      } else if (sourceState <= -24 && sourceState >= -29) {
        if (cell.state != sourceState) stateToSet = -0xFFFF;
        else stateToSet = newState == 1 && grid.colored ? replacement : newState;
      } else {
        if (cell.state != sourceState) stateToSet = -0xFFFF;
        else stateToSet = newState;
      }
      if (stateToSet != -0xFFFF) {
        cell.setState(stateToSet, false, true);
        // Cells reset to -1 also lose their isInLoop flag.
        if (stateToSet == -1) cell.isInLoop = false;
        modified = true;
      }
    }
    return modified;
  }

  public final boolean isHintMode() {
    return hintMode != 0;
  }

  public final void saveProgress(boolean doSave, boolean batch, boolean refresh) {
    if (editMode) return;
    UApp.instance.progressTracker.update(doSave, batch, refresh, gameState.getTypeBits());
    // Standard games record their size; all others record 0.
    currentLevel = gameState.isStandard() ? gameState.getSize() : 0;
  }

  public final void updateEraseIcon() {
    Grid grid = gameState2;
    // With a custom background, the erase button gets an overlay tinted with palette entry 0;
    // otherwise both resource and colour are cleared.
    if (grid.hasCustomBackground()) {
      checkItem6.setBackgroundRes(R.drawable.ic_erase_overlay, grid.palette[0]);
      return;
    }
    checkItem6.setBackgroundRes(0, 0);
  }

  /**
   * Does nothing while animating or with pending changes. Selection is cleared and toolbars hidden
   * before the mode check, so a rejected tool still does both.
   */
  public final void applyTool(int toolCode) {
    if (animating) return;
    if (hasPendingChanges()) return;
    clearSelection(true);
    setToolbarsVisible(null, false);
    // toolCode 1 needs mode 4 or a primary tool; toolCode 0 also accepts mode 8.
    if (toolCode == 1 && currentMode2 != 4 && !isPrimaryTool(currentMode2)) return;
    if (toolCode == 0 && currentMode2 != 4 && currentMode2 != 8 && !isPrimaryTool(currentMode2)) return;
    int state;
    // Modes 9–14 map to states -24 to -29 in order. Mode 8 maps to -30, which applyToCells handles
    // as an exact match.
    if (currentMode2 == 8) {
      state = -30;
    } else if (currentMode2 == 12) {
      state = -27;
    } else if (currentMode2 == 13) {
      state = -28;
    } else if (currentMode2 == 14) {
      state = -29;
    } else if (currentMode2 == 9) {
      state = -24;
    } else if (currentMode2 == 10) {
      state = -25;
    } else if (currentMode2 == 11) {
      state = -26;
    } else if (isSecondaryTool(currentMode2)) {
      state = -33;
    } else {
      state = -2;
    }
    // activeToolIndex is the replacement, used only for states -24 to -29 with toolCode 1 on a
    // colored grid.
    boolean changed = applyToCells(state, toolCode, activeToolIndex);
    // Redraw and the HUD refresh happen only if a cell actually changed.
    if (changed) {
      needsRedraw = true;
      onBoardChanged(true);
      boardView.refreshHud();
    }
  }

  public final boolean isPuzzleComplete() {
    // Complete when filledCount equals historyIndex, and either finishing is allowed or hint mode
    // is off.
    return filledCount == historyIndex && (allowFinish || !isHintMode());
  }

  public final void updateDoneMarks(boolean force) {
    if (editMode) return;
    Grid grid = gameState2;
    if (!grid.colored) return;
    // Fresh arrays start at zero, so colHighlights at zero forces every nonzero state to be pushed
    // to the buttons.
    if (cellColors == null || cellColors.length != grid.palette.length) {
      cellColors = new int[grid.palette.length];
      cellCorrectCount = new int[grid.palette.length];
      colHighlights = new int[grid.palette.length];
    }
    if (force) {
      for (int idx = 1; idx < grid.palette.length; idx++) {
        cellColors[idx] = 0;
        cellCorrectCount[idx] = 0;
      }
      // count clue numbers of each color and how many of them are already filled in
      for (int side = 0; side < 2; side++) {
        GridLine line = grid.clueSides[side];
        for (int lineIdx = 0; lineIdx < line.lines.length; lineIdx++) {
          Cell word = line.lines[lineIdx];
          // Clue numbers are right-aligned within depth. A line with depth 4 and 2 numbers starts
          // at row 2.
          int offset = line.depth - word.numbers.length;
          ClueNumber[] numbers = word.numbers;
          for (int n = 0; n < numbers.length; n++) {
            int colorIdx = numbers[n].colorIndex;
            cellColors[colorIdx]++;
            // Clue cells are stored row by row, lineCount per row. With n=0, offset 2, lineCount
            // 10 and lineIdx 3, pos is 23.
            int pos = ((n + offset) * line.lineCount) + lineIdx;
            if (line.clueCells[pos].state == 0) {
              cellCorrectCount[colorIdx]++;
            }
          }
        }
      }
    }
    // Counting runs even without a palette bar; only the button update needs bottomBar and a
    // non-empty candidateList.
    if (bottomBar == null || candidateList == null || candidateList.isEmpty()) return;
    for (int colorIdx = 1; colorIdx < grid.palette.length; colorIdx++) {
      // A color with no clue numbers counts as done, since 0 >= 0.
      boolean done = cellCorrectCount[colorIdx] >= cellColors[colorIdx];
      boolean marked = (grid.markedColors & (1 << colorIdx)) != 0;
      int state = (done ? 1 : 0) | (marked ? 2 : 0);
      if (state != colHighlights[colorIdx]) {
        colHighlights[colorIdx] = state;
        if (!editMode && grid.colored) {
          PaletteColorSlot slot = findPalette(colorIdx);
          if (slot != null)
            slot.button.setDoneMark(state);
        }
      }
    }
  }

  /**
   * True only for a ToolbarItem whose parent toolbar is bottomToolbar3.
   */
  public final boolean isBottomToolbarItem(View view) {
    return view instanceof ToolbarItem && ((ToolbarItem) view).getParentToolbar() == bottomToolbar3;
  }
}
