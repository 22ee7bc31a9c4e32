/*
 * Activity that runs the puzzle board screen in both play mode and edit mode: it keeps the grid,
 * the undo history, the hint counters and the colour palette, and keeps the toolbar, dialogs and
 * colour bar in step with them. Each board change reaches pushHistory, which snapshots the grid,
 * trims the redo branch, autosaves and then refreshes the undo buttons, item states and, in edit
 * mode, the background prompt. The palette code (swapColor, sortColorBars, markErrors) shares
 * gameState.colors with the colour filters and palette slots, so a change to one is followed by
 * refreshes of the others. Many methods return early unless editMode, isReadOnly or
 * BoardState.instance.itemsEnabled allow them.
 */
package com.mimeno.jcross;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeno.views.LinearLayoutSwipe;
import com.mimeno.views.ProgrBarBattery;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Stack;
import unnamed.BoardAnimator;
import unnamed.CellSlot;
import unnamed.GameItem;
import unnamed.GlobalLayoutHandler;
import unnamed.HintDismissListener;
import unnamed.Achievements;
import unnamed.BottomDialog;
import unnamed.CustomDialog;
import unnamed.ParticleType;
import unnamed.BaseGame;
import unnamed.ToolbarLongClickListener;
import unnamed.GameSwipeListener;
import unnamed.InsetsHelper;
import unnamed.BaseActivity;
import unnamed.SideSwipeListener;
import unnamed.GameState;
import unnamed.ComparatorByKind;
import unnamed.FontEntry;
import unnamed.Grid;
import unnamed.UserResourceEntry;
import unnamed.SeekBarListener;
import unnamed.CardState;
import unnamed.Answers;
import unnamed.GameClickListener;
import unnamed.PuzzleColors;
import unnamed.BoardState;
import unnamed.PaletteColorSlot;

public class GA extends BaseActivity {

	public static final ParticleType[] PARTICLE_TYPES;
	public boolean zoomVisible;
	public boolean manualHide;
	public ToolbarItem hintToolItem;
	public int cellSize;
	public boolean menuVisible;
	public boolean blockToolbarExpanded;
	public GameState boardState;
	public boolean colorsToolbarExpanded;
	public BoardAnimator boardView;
	public LinearLayout colorBar;
	public boolean drawToolbarExpanded;
	public int currentFont;
	public View rootView;
	public RelativeLayout colorBarHolder;
	public boolean autoSave;
	public volatile Typeface boldFont;
	public ToolbarItem hintButton;
	public BottomDialog hintDialog;
	public boolean colorsHintShown;
	public RelativeLayout mainLayout;
	public LinearLayoutSwipe swipeLayout;
	public ToolbarItem undoItem;
	public boolean verticalLayout;
	public LinearLayoutSwipe sideSwipeLayout;
	/**
	 * Colour filters indexed like gameState.colors; swapColor rebuilds the two entries it swaps,
	 * so button tints follow the palette.
	 */
	public PorterDuffColorFilter[] colorFilters;
	public ToolbarItem checkItem;
	/**
	 * Position in undoStack of the state now on the board; pushHistory sets it to the top and
	 * compares new snapshots against that entry.
	 */
	public int historyIndex;
	public int gameMode;
	public ToolbarItem toolItem1;
	/**
	 * History positions that are shifted down by one when pushHistory drops the oldest entry, so
	 * they keep pointing at the same snapshot; -1 is never shifted.
	 */
	public int savedHistoryIndex;
	public ToolbarItem toolItem2;
	public ToolbarItem toolItem3;
	public int checkedHistoryIndex;
	public CustomDialog extraHintsDialog;
	public ToolbarItem toolItem4;
	public boolean inputLocked;
	public ToolbarItem toolItem5;
	public ToolbarItem toolItem6;
	public ToolbarItem toolItem7;
	public boolean toolbarEditing;
	public ToolbarItem toolItem8;
	public boolean adShown;
	public ToolbarItem toolItem9;
	public ArrayList paletteSlots;
	public ToolbarItem toolItem10;
	public BaseGame puzzle;
	public boolean blockAds;
	public ToolbarItem toolItem11;
	public boolean compactLayout;
	public ToolbarItem toolItem12;
	public boolean editMode;
	public long lastSaveTime;
	public boolean immersiveMode;
	public boolean previewActive;
	public int hintCount;
	public ToolbarItem settingsItem;
	public boolean viewSaved;
	public float savedScrollX;
	public Toolbar mainToolbar;
	public float savedScrollY;
	public Toolbar sideToolbar;
	public ToolbarItem optionsItem;
	public float savedScale;
	public ToolbarItem extraHintItem;
	public int cellPadding;
	public boolean busy;
	public ToolbarItem lockItem;
	public ToolbarItem clearItem;
	public long startTime;
	public float scrollX;
	public int animDurationMs;
	public boolean boardLocked;
	public float scrollY;
	public ToolbarItem shareItem;
	public SeekBar backBar;
	public boolean gridShown;
	public View anchorView;
	public boolean crossOutNumbers;
	public float density;
	public TextView titleText;
	public boolean crossOutNumsAmbiguous;
	public boolean gameStarted;
	public ProgrBarBattery batteryBar;
	public int layoutMode;
	public boolean isPanelPinned;
	public float swipeDensity;
	public boolean dirty;
	public TextView batteryText;
	public boolean uiHidden;
	public float fontScale;
	public Toolbar extraToolbar;
	public boolean checkPending;
	public boolean isReadOnly;
	public boolean hintsBlocked;
	public String puzzleName;
	public float cellAlpha;
	/**
	 * Read outside the UI thread, hence volatile; applyTheme sets it from the loaded font's scale.
	 */
	public volatile float zoomScale = 1.0f;
	/**
	 * Background opacity from 0 to 1; setupBackBar maps it onto a 0..10000 seek bar, so 0.5 shows
	 * as 5000.
	 */
	public float backAlpha = 0.5f;
	public int alphaValue = 255;
	public final Grid gameState = new Grid();
	public int difficulty = 1;
	public long clock = 0L;
	public float scale = 1.0f;
	public boolean toolbarHidden = false;
	public boolean customToolbarShown = false;
	public int filledCount = 0;
	public int blankCount = 0;
	public int clickCount = 0;
	/**
	 * Snapshots of gameState taken by pushHistory; entries above historyIndex form the redo branch
	 * and are cut off by the next new snapshot.
	 */
	public final Stack undoStack = new Stack<>();
	public final CellSlot[] colorLayers = {new CellSlot(), new CellSlot()};
	/**
	 * One list per entry of PARTICLE_TYPES, matched by index; hasUnusedColors depends on the two
	 * arrays having the same length.
	 */
	public final ArrayList[] colorsLists = new ArrayList[GA.PARTICLE_TYPES.length];
	public int shownBgColor = 0;
	/**
	 * Palette index behind the background prompt now on screen, or -1 when the shown hint dialog
	 * is not that prompt; lastBgIndex and lastBgColor remember the last one offered so it is not
	 * offered again.
	 */
	public int shownBgIndex = -1;
	public int lastBgIndex = -1;
	public int lastBgColor = 0;
	public int bgHintCount = 0;
	public final ToolbarLongClickListener longClickListener = new ToolbarLongClickListener(this, 0);

	public final void applyTheme(boolean invalidate) {
		// The font is reloaded only when the chosen index changed or no font is loaded yet, so
		// repeated calls are cheap; the overlay is refreshed only on request and once the board
		// view exists.
		if (currentFont != boardState.fontIndex || boldFont == null) {
			currentFont = boardState.fontIndex;
			FontEntry fontEntry = UApp.instance.fonts[currentFont];
			boldFont = fontEntry.load(this);
			zoomScale = fontEntry.scale;
			if (invalidate && boardView != null) {
				boardView.overlay.refresh();
			}
		}
	}

	@Override
	public final void onResumed() {
		updateUndoState();
	}

	/**
	 * In edit mode on an unfinished coloured grid, offers to make the main colour the background,
	 * or closes a stale offer; in every other case it closes an open background offer and leaves
	 * other hint dialogs alone.
	 */
	public final void updateHintDialog(boolean showHint) {
		if (editMode) {
			Grid gb = gameState;
			if (gb.colored && !puzzle.isCompleted()) {
				int colorIndex = -1;
				boolean dialogWasOpen = false;
				if (hintDialog != null) {
					boolean keepDialog = true;
					// An open dialog that is a background offer is closed when the offered slot's
					// colour was edited or a different colour became the main one; any other open
					// dialog is kept and nothing new is shown.
					if (shownBgIndex != -1) {
						PaletteColorSlot cb = findPalette(shownBgIndex);

						colorIndex = gb.findMainColor();
						if ((cb != null && gb.colors[cb.colorIndex] != shownBgColor) || shownBgIndex != colorIndex) {
							hintDialog.dismiss();
							keepDialog = false;
						}
						dialogWasOpen = true;
					}
					if (keepDialog) {
						return;
					}
				}
				// Even after closing a stale offer, a new one is made only when the caller asks
				// and fewer than three have been counted.
				if (!showHint || bgHintCount >= 3) {
					return;
				}
				if (colorIndex == -1) {
					colorIndex = gb.findMainColor();
				}
				// Index 0 is the background entry, so when the main colour already sits there
				// there is nothing to offer.
				if (colorIndex == 0) {
					return;
				}
				int newColor = gb.colors[colorIndex];
				// A colour offered before, matched by index or by value, is not offered again
				// unless an open offer was just closed because it went stale; this stops the
				// prompt from coming back after the user dismisses it.
				if (!dialogWasOpen && (colorIndex == lastBgIndex || newColor == lastBgColor)) {
					return;
				}
				String title = UApp.formatText(getString(R.string.make_background), false);
				Drawable drawable = getResources().getDrawable(R.drawable.ic_erase_white_opaque);
				// The drawable is mutated before tinting so the multiply filter does not change
				// the shared resource used elsewhere.
				drawable.mutate();
				drawable.setColorFilter(new PorterDuffColorFilter(gb.colors[colorIndex], PorterDuff.Mode.MULTIPLY));
				shownBgIndex = colorIndex;
				lastBgIndex = colorIndex;
				shownBgColor = newColor;
				lastBgColor = newColor;
				BottomDialog dlg = new BottomDialog(mainLayout, title);
				dlg.icon = drawable;
				hintDialog = dlg;
				dlg.addButton(R.string.Cancel, new GameClickListener(this, 6));
				hintDialog.addButton(R.string.Ok, new GameClickListener(this, 7));
				showHintDialog(new HintDismissListener(this, 2));
				return;
			}
		}
		BottomDialog dlg = hintDialog;
		if (dlg != null && shownBgIndex != -1) {
			dlg.dismiss();
		}
	}

	/**
	 * Hints need play mode, a writable board, enabled items and a puzzle that is not a
	 * UserResourceEntry.
	 */
	public final boolean isHintAllowed() {
		return !editMode && !isReadOnly && BoardState.instance.itemsEnabled && !(puzzle instanceof UserResourceEntry);
	}

	/**
	 * Sets the lamp icon and its two count labels from hintCount and the EXTRA_HINTS counter. For
	 * example, hintCount 5 with 2 extra shows "5" and "2" with the cut2 icon; hintCount 0 with 3
	 * extra shows "3" in red; hintCount 0 with no extra shows the add-extra icon and no number.
	 */
	public final void updateHintButtons() {
		if (boardView != null && !editMode) {
			boolean extraHints = canShowHint();
			int countBonus = 0;
			if (extraHints) {
				countBonus = UApp.instance.getCounter("EXTRA_HINTS").get();
			}
			String hintCountText = null;
			boolean allowExtra = true;
			int iconRes = R.drawable.ic_lamp_cut;
			String countText;
			int countColor;
			boolean buyExtra = false;
			boolean allowMain;
			// With no regular hints left the button stays enabled, so a tap can either spend an
			// extra hint or lead to getting more.
			if (extraHints && hintCount == 0) {
				if (countBonus > 0) {
					countText = String.valueOf(countBonus);
					countColor = getResources().getColor(R.color.extra_hint_red_text);
				} else {
					iconRes = R.drawable.ic_lamp_add_extra;
					countText = null;
					countColor = 0;
					buyExtra = true;
				}
				allowMain = true;
			} else {
				countText = String.valueOf(hintCount);
				countColor = getResources().getColor(R.color.gamebar_text);
				allowMain = hintCount > 0;
				if (extraHints && countBonus > 0) {
					hintCountText = String.valueOf(countBonus);
					iconRes = R.drawable.ic_lamp_cut2;
				}
			}
			if (hintsBlocked) {
				allowMain = false;
			}
			hintToolItem.setImageResource(iconRes);
			hintToolItem.setBarText(0, countText);
			if (countText != null) {
				hintToolItem.setBarColor(0, countColor, false);
				float scale = 1.0f;
				// Counts of three or more digits are narrowed, more so in vertical layout, so they
				// fit the label.
				if (countText.length() > 2) {
					scale = verticalLayout ? 0.8f : 0.85f;
				}
				hintToolItem.bars[0].getLabel().setTextScaleX(scale);
				hintToolItem.invalidate();
			}
			hintToolItem.setBarText(1, hintCountText);
			if (hintCountText != null) {
				float scale = 1.0f;
				if (hintCountText.length() > 2) {
					scale = verticalLayout ? 0.8f : 0.85f;
				}
				hintToolItem.bars[1].getLabel().setTextScaleX(scale);
				hintToolItem.invalidate();
			}
			hintToolItem.setEnabled(allowMain);
			hintButton.setEnabled(!hintsBlocked && (hintCount > 0 || countBonus > 0));
			if (extraHintItem != null) {
				int id = 111;
				int count = 0;
				// The extra-hint slot shows item 111 only while regular hints are used up, the
				// board can be edited and the inventory holds some; otherwise it falls back to
				// item 4. The icon is reset only when the id changes.
				if (hintCount == 0 && canEditBoard()) {
					count = BoardState.instance.inventory.getCount(111);
				}
				if (count <= 0) {
					id = 4;
				}
				if (id != extraHintItem.getUserInd()) {
					GameItem item = (GameItem) BoardState.activeItemsById.get(id);
					extraHintItem.setImageResource(item.iconRes);
					extraHintItem.setUserInd(id);
				}
				if (count > 0) {
					countText = String.valueOf(count);
					countColor = getResources().getColor(R.color.gamebar_text);
					buyExtra = false;
				} else {
					allowExtra = allowMain;
				}
				// When nothing is left anywhere, the extra slot shows a red "+" instead of a
				// number.
				if (buyExtra) {
					countColor = getResources().getColor(R.color.extra_hint_red_text);
					countText = "+";
				}
				extraHintItem.setBarText(0, countText);
				extraHintItem.setBarColor(0, countColor, false);
				extraHintItem.setEnabled(allowExtra);
				if (count > 0) {
					updateToolbarItem(extraHintItem, id);
				} else {
					extraHintItem.setBarValue(0, 0, 0);
				}
			}
		}
	}

	@Override
	public final void onBackAction() {
		if (toolbarEditing) {
			finishToolbarEdit();
		} else if (blockToolbarExpanded || colorsToolbarExpanded || drawToolbarExpanded) {
			hideOverlays(true);
		} else if (editMode) {
			if (isPuzzleComplete()) {
				exitPuzzle(false);
			} else {
				CustomDialog dlg = new CustomDialog(this);
				dlg.setTitleRes(R.string.ask_save_puzzle);
				dlg.addButtonRes(R.string.Cancel, null);
				dlg.addButtonRes(R.string.No, new GameClickListener(this, 22));
				dlg.addButtonRes(R.string.Yes, new GameClickListener(this, 23));
				dlg.show(true);
			}
		} else if (UApp.instance.getBool("confirm_exit", false) && !isPuzzleComplete()) {
			CustomDialog dlg = new CustomDialog(this);
			dlg.setTitleRes(R.string.ask_quit_game);
			dlg.addButtonRes(R.string.Cancel, null);
			dlg.addButtonRes(R.string.Ok, new GameClickListener(this, 24));
			dlg.show(true);
		} else {
			exitPuzzle(true);
		}
	}

	/**
	 * Flags each palette button whose colour cannot be told apart from some other palette entry,
	 * judged by PuzzleColors.isDistinctColor; a button with no clash has its error flag cleared.
	 */
	public final void markErrors() {
		int i;
		int j;
		if (editMode) {
			Grid gb = gameState;
			if (gb.colored) {
				ArrayList wList = paletteSlots;

				for (i = 0, j = wList.size(); i < j ; i++) {
					PaletteColorSlot cb = (PaletteColorSlot) wList.get(i);
					boolean hasError = false;

					for (int k = 0; k < gb.colors.length; k++) {
						if (k == cb.colorIndex)
							continue;
						else if (PuzzleColors.isDistinctColor(gb.colors[cb.colorIndex], gb.colors[k]))
							continue;
						hasError = true;
						break;
					}
					cb.button.setError(hasError);
				}
			}
		}
	}

	/**
	 * Returns false straight away while in hint mode if guesses are to be ignored. Otherwise each
	 * cell must be in state -1, or be holding with state 0 or a valid state; the first other cell
	 * ends the scan with false.
	 */
	public final boolean isSolved(boolean ignoreGuesses) {
		if (!ignoreGuesses || !isHintMode()) {
			Grid gb = gameState;
			for (CardState cell : gb.cells) {
				byte state = cell.currentState;
				if (state == -1)
					continue;
				else if (cell.isHolding && (state == 0 || cell.isValidState()))
					continue;
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Records the grid as a new undo entry unless it matches the entry at historyIndex byte for
	 * byte, so repeated calls with no change add nothing.
	 */
	public final void pushHistory(boolean replaceLast, boolean state) {
		Answers a = new Answers();
		a.data = gameState.saveState(editMode);

		if (!undoStack.isEmpty()) {
			Answers b = (Answers) undoStack.get(historyIndex);

			boolean same = a.data.length == b.data.length;
			if (same) {
				for (int k = 0; k < a.data.length; k++) {
					if (a.data[k] != b.data[k]) {
						same = false;
						break;
					}
				}
			}
			if (same) {
				return;
			}
			// A new state after some undos drops the redo entries above the current one.
			if (historyIndex + 1 < undoStack.size())
				undoStack.setSize(historyIndex + 1);
		}
		// Either the top entry is replaced, or the oldest one is dropped once the stack is over
		// 300; the stack then tops out at 301 entries (301 → drop to 300 → add to 301).
		if (replaceLast) {
			if (!undoStack.isEmpty())
				undoStack.pop();
		} else if (undoStack.size() > 300) {
			undoStack.remove(0);
			if (savedHistoryIndex > -1)
				savedHistoryIndex--;
			if (checkedHistoryIndex > -1)
				checkedHistoryIndex--;
		}
		undoStack.add(a);
		historyIndex = undoStack.size() - 1;
		// Saves at most about once a minute from here, counted from lastSaveTime.
		if (System.currentTimeMillis() >= lastSaveTime + 60000L) {
			saveGame(false, true, false);
		}
		// The first snapshot (index 0) does not save a continue state; later ones do in normal,
		// unlocked play.
		if (historyIndex > 0
			&& !editMode && !isReadOnly && !inputLocked)
				saveContinuePuzzle();
		updateUndoRedoEnabled();
		if (state)
			updateItemStates();
		if (editMode)
			updateHintDialog(true);
	}

	public final void applyFullscreen() {
		boolean v = immersiveMode;

		// API 35 and above hide or show the navigation bars through WindowInsetsController; older
		// versions use the decor view's system UI flags.
		if (Build.VERSION.SDK_INT >= 35) {
			final WindowInsetsController insetsController = getWindow().getInsetsController();
			if (insetsController != null) {
				if (v) {
					insetsController.hide(WindowInsets.Type.navigationBars());
					InsetsHelper.applyImmersiveBehavior(insetsController);
				} else {
					insetsController.show(WindowInsets.Type.navigationBars());
				}
			}
		} else {
			// 5894: layout stable/fullscreen/hide-navigation, hide navigation, fullscreen, immersive sticky
			int targetVisibility = v ? 5894 : 0;
			getWindow().getDecorView().setSystemUiVisibility(targetVisibility);
		}
	}

	@Override
	public final void onKeysChanged(ArrayList list) {
		// A change to either hint key stamps the time, refreshes the hint buttons and closes the
		// extra-hints dialog if it is showing, since its offer is now outdated.
		if (list.contains("hints_1") || list.contains("hints_2")) {
			UApp.instance.putLong("EXTRA_HINTS_TIME", System.currentTimeMillis());
			updateHintButtons();
			CustomDialog cd = extraHintsDialog;

			if (cd != null && cd.dialog.isShowing())
				extraHintsDialog.dismiss();
		}
		super.onKeysChanged(list);
	}

	/**
	 * Swaps palette entry i with entry 0, storing a white-stripped copy of the old colour i at 0,
	 * and flips the cells to match: cells in state i become -1 and cells in -1 become i, so the
	 * picture keeps the same colours.
	 */
	public final void swapColor(PaletteColorSlot swatch) {
		boardView.resetAll(false);
		int i = swatch.colorIndex;
		Grid b = gameState;
		int[] hist = b.colors;
		int tmp = hist[0];

		hist[0] = PuzzleColors.stripWhite(hist[i]);
		b.colors[i] = tmp;
		for (final CardState cell : b.cells) {
			if (cell.currentState == i) {
				cell.setState(-1, false, false);
			} else if (cell.currentState == -1) {
				cell.setState(i, false, false);
			}
		}
		// The new main colour is stored as already offered, so updateHintDialog called from
		// pushHistory below does not offer the swap again at once.
		lastBgIndex = b.findMainColor();
		lastBgColor = b.colors[lastBgIndex];
		colorFilters[0] = new PorterDuffColorFilter(b.colors[0], PorterDuff.Mode.MULTIPLY);
		colorFilters[i] = new PorterDuffColorFilter(b.colors[i], PorterDuff.Mode.MULTIPLY);
		updateEraseIcon();
		swatch.button.setPaperColorFilter(colorFilters[i]);
		swatch.button.invalidate();
		sortColorBars();
		markErrors();
		// The palette, filters and buttons are brought up to date before the snapshot, so the
		// history entry holds the finished swap.
		pushHistory(false, true);
		stopGameTimers();
	}

	public final boolean isPortrait() {
		return layoutMode == 1;
	}

	public final void setupColorBar(boolean animate) {
		colorBarHolder = (RelativeLayout) findViewById(R.id.colorBarHolder);

		Grid gb = gameState;
		colorBarHolder.setVisibility(gb.colored ? View.VISIBLE : View.GONE);
		colorBar = (LinearLayout) findViewById(R.id.colorBar);
		if (gb.colored) {
			rebuildPalette(animate, true);
			// The colour help shows in edit mode, or in play after five coloured solves when the
			// board is writable, until its mode's shown flag is stored.
			boolean showHelp = (editMode || (!isReadOnly && Achievements.solvedColored >= 5))
									   && !UApp.instance.getBool(editMode
															 ? "ed_colors_hint_shown"
															 : "game_colors_hint_shown", false);

			if (showHelp) {
				findViewById(R.id.colorsEdHint).setVisibility(View.VISIBLE);
				colorsHintShown = true;
			}
		}
	}

	public final void updateToolbarState() {
		if (!BoardState.instance.itemsEnabled || editMode || isReadOnly)
			return;
		// While hint mode is on, these items are disabled.
		boolean enable = !isHintMode();

		setToolbarItemState(20, enable, false);
		setToolbarItemState(44, enable, false);
		setToolbarItemState(109, enable, false);
		setToolbarItemState(182, enable, false);
		setToolbarItemState(150, enable, false);
		setToolbarItemState(212, enable, false);
		setToolbarItemState(258, enable, false);
	}

	/**
	 * Ends a preview: restores the saved cells, turns cells left in update mode 6 back to mode 1
	 * with no delay, and puts back the saved scroll and scale if a view was saved, otherwise only
	 * refreshes the handles.
	 */
	public final void restoreBoard() {
		if (!previewActive) {
			return;
		}
		Grid boardGrid = gameState;
		boardGrid.restoreCells();
		for (CardState cell : boardGrid.cells) {
			if (cell.updateMode == 6) {
				cell.updateMode = 1;
				cell.transitionDelay = 0.0f;
			}
		}
		if (viewSaved) {
			scrollX = savedScrollX;
			scrollY = savedScrollY;
			scale = savedScale;
			boardView.refreshBoard();
		} else {
			boardView.refreshHandles();
		}
		previewActive = false;
	}

	/**
	 * @return whether any list of a kind-0 particle type is non-empty
	 */
	public final boolean hasUnusedColors() {
		// Skips types whose kind is not 0 and types whose list is empty; stopping before the end
		// means one was found.
		int t = 0;
		while (t < colorsLists.length && (PARTICLE_TYPES[t].kind != 0
													   || colorsLists[t].isEmpty()))
			t++;
		return t < colorsLists.length;
	}

	public final void setupBackBar() {
		if (!editMode)
			return;
		backBar = (SeekBar) findViewById(R.id.layBackBar);
		backBar.setMax(10000);
		backBar.setProgress((int) (backAlpha * 10000F));
		backBar.setOnSeekBarChangeListener(new SeekBarListener(0, this));
	}

	public final void updateButtons() {
		if (!BoardState.instance.itemsEnabled || editMode || isReadOnly)
			return;
		// A locked board disables the lock item and these tools; items 112 and 99 are also passed
		// whether isToolAllowed rejects them.
		lockItem.setEnabled(!boardLocked);
		setToolbarItemState(18, !boardLocked, false);
		setToolbarItemState(283, !boardLocked, false);
		setToolbarItemState(131, !boardLocked, false);
		setToolbarItemState(48, !boardLocked, false);

		boolean allowed = !boardLocked;
		HashMap map = BoardState.activeItemsById;
		setToolbarItemState(112, allowed, !isToolAllowed((GameItem) map.get(112)));
		setToolbarItemState(99, !boardLocked, !isToolAllowed((GameItem) map.get(99)));
	}

	/**
	 * Refreshes each slot's sort key from its current colour, sorts the slots, then moves only the
	 * buttons that are out of place, so an already ordered bar is left alone.
	 */
	public final void sortColorBars() {
		Grid boardGrid = gameState;
		if (!boardGrid.colored || colorBar == null || paletteSlots == null)
			return;
		int i = 0;

		for (int j = 0; j < paletteSlots.size(); j++) {
			PaletteColorSlot cb = (PaletteColorSlot) paletteSlots.get(j);
			cb.updateSortKey(boardGrid.colors[cb.colorIndex]);
		}
		Collections.sort(paletteSlots, new ComparatorByKind(5));
		for (int j = 0; j < paletteSlots.size(); j++) {
			PaletteColorSlot cb = (PaletteColorSlot) paletteSlots.get(j);

			// Each slot lands at its sorted position; removing it first lets it be reinserted at
			// index i without being added twice.
			if (cb.button != colorBar.getChildAt(i)) {
				colorBar.removeView(cb.button);
				colorBar.addView(cb.button, i);
			}
			i++;
		}
	}

	public final void setupListeners() {
		undoItem.setOnLongClickListener(new ToolbarLongClickListener(this, 1));
		// The long-press listeners for check and the numbered tools are set only in play mode, and
		// those twelve share one listener.
		if (!editMode) {
			checkItem.setOnLongClickListener(new ToolbarLongClickListener(this, 2));
			View v = toolItem1;
			ToolbarLongClickListener tlcl = longClickListener;
			v.setOnLongClickListener(tlcl);
			toolItem2.setOnLongClickListener(tlcl);
			toolItem3.setOnLongClickListener(tlcl);
			toolItem4.setOnLongClickListener(tlcl);
			toolItem5.setOnLongClickListener(tlcl);
			toolItem6.setOnLongClickListener(tlcl);
			toolItem7.setOnLongClickListener(tlcl);
			toolItem8.setOnLongClickListener(tlcl);
			toolItem9.setOnLongClickListener(tlcl);
			toolItem10.setOnLongClickListener(tlcl);
			toolItem11.setOnLongClickListener(tlcl);
			toolItem12.setOnLongClickListener(tlcl);
		}
		clearItem.setOnLongClickListener(new ToolbarLongClickListener(this, 3));
		swipeLayout.setOnSwipeListener(new GameSwipeListener(this));
		sideSwipeLayout.setOnSwipeListener(new SideSwipeListener(this));
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutHandler(2, this));
	}

	/**
	 * Marks a colour layer as highlighted in game mode 2 when its slot is active or selected, and
	 * does nothing while animDurationMs is positive.
	 */
	public final void updateColorLayer(int layer) {
		if (animDurationMs > 0) {
			return;
		}
		CellSlot slot = colorLayers[layer];
		boolean canShow = gameMode == 2
								  && (slot.active || slot.selected);
		if (slot.highlighted != canShow) {
			slot.highlighted = canShow;
			// Mirrors the phase so a running animation reverses from where it is; a phase of 40
			// becomes 120. This happens only once the view has bounds and animations are on.
			if (boardView.hasBounds && CardState.animationsEnabled) {
				slot.animPhase = 160 - slot.animPhase;
			}
		}
	}
}
