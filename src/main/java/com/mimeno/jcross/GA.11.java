/*
 * Manages the puzzle screen's drawing-tool choice, toolbar placement, saved toolbar layout,
 * saved-game loading and one-off hint dialogs. A tool change goes through setDrawTool or
 * setDrawToolSimple. These update several remembered tool fields, store them in preferences under
 * keys ending in _ED in edit mode, and then refresh the toolbar selection. Layout starts in
 * layoutToolbars2, which calls positionToolbar for the main, side and color toolbars. hintDialog
 * is shared by all hints, and a new hint is built only while it is null. isReadOnly blocks
 * preference writes throughout.
 */
package com.mimeno.jcross;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.mimeno.util.Util;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import unnamed.BoardAnimator;
import unnamed.Item2;
import unnamed.ItemRules;
import unnamed.HintDismissListener;
import unnamed.BottomDialog;
import unnamed.CommonUtils;
import unnamed.ActionClickListener2;
import unnamed.BaseGame;
import unnamed.BaseActivity;
import unnamed.ViewUtils;
import unnamed.GameState;
import unnamed.Grid;
import unnamed.HintStrategy;
import unnamed.GameClickListener;
import unnamed.BoardState;
import unnamed.PairList;
import unnamed.MathUtil2;

public class GA extends BaseActivity {

	// default toolbar of each item, used to place items missing from a saved layout
	public static final PairList[] toolbarGroups;

	public boolean busy;
	public boolean animating;
	public float zoomLevel;
	public boolean needCalcPush;
	public BoardAnimator gridView;
	public volatile Typeface boldFont;
	public RelativeLayout mainLayout;
	public BottomDialog hintDialog;
	public boolean gridShown;
	public boolean colorsHintShown;
	public RelativeLayout adContainer;
	public ToolbarItem anchorItem; // item for side panel calculation
	public ToolbarItem menuItem;
	public boolean verticalLayout;
	public boolean isNightMode;
	public ToolbarItem undoItem;
	public boolean compactMode;
	public boolean darkTheme;
	public ToolbarItem pencilItem;
	public Bitmap bg;
	public ToolbarItem eraserItem;
	public int bottomSlotIndex2;
	public boolean fillHintShown;
	public boolean autoHide;
	public boolean hintsEnabled;
	public Toolbar mainToolbar;
	public ToolbarItem aboutItem;
	public boolean busy2;
	public Toolbar bottomToolbar; // main toolbar
	public boolean already_tutored;
	public Toolbar leftToolbar;
	public BaseGame gameState;
	public boolean dirty;
	public Toolbar leftToolbar2;
	public ToolbarItem settingsItem;
	public boolean gameHintsEnabled;
	public Toolbar bottomToolbar2; // color toolbar
	public Toolbar bottomRightToolbar; // right color buttons
	public boolean hasRightBar;
	public Toolbar bottomToolbar3;
	public boolean editMode;
	public boolean autoFill2;
	public ToolbarItem bonusItem;
	public boolean gamePreviewingMode;
	public boolean boardLocked;
	public Toolbar bottomBar4;
	public int highlightIndex;
	public Toolbar bottomToolbar5;
	public ToolbarItem colorItemThree;
	public float zoomLevel2;
	public float animStart;
	public float animOffset;
	public boolean gridPushMode;
	public ToolbarItem clearItem5;
	public float animDuration2;
	public SeekBar zoomSeekBar;
	public float dragStartY;
	public int colOffset;
	public float density;
	public int bottomSlotIndex;
	public Toolbar customToolbar;
	public int lastNormalTool;
	public int gridPadding;
	public boolean isReadOnly;
	public float dragStartX;
	public int panelIndex;
	public boolean gameStarted;
	public HintStrategy gameState3;
	public final Object lock = new Object();
	public float fontRatio = 0.5F;
	public int alphaValue = 255;
	public final Grid gameState2 = new Grid();
	public int fontsize = 0;
	public long startTime = 0L;
	public float scale2 = 1.0F;
	public boolean cursorModeOn = false;
	/**
	 * Maps the toolbar ids stored in a saved layout to Toolbar views; restoreCustomToolbar looks
	 * up each group's toolbar here.
	 */
	public final TreeMap toolbarsById = new TreeMap();
	/**
	 * Maps item ids to item views; restoreCustomToolbar copies it to track which items have not
	 * yet been placed.
	 */
	public final TreeMap clueMap = new TreeMap(); // cache for custom toolbar
	public final HashMap cache = new HashMap();
	public final HintDismissListener dismissListener = new HintDismissListener(this, 0);
	/**
	 * Rebuilt from mainToolbar's items at the end of every successful restoreCustomToolbar pass.
	 */
	public final ArrayList elements = new ArrayList();
	public final ArrayList dirtyItems = new ArrayList();

	/**
	 * Makes newTool the current tool (colOffset) and also updates lastNormalTool, bottomSlotIndex
	 * and gridPadding where their rules allow. It returns early when the tool is unchanged, or
	 * when tool 7 is requested outside edit mode. Each field has its own preference key, which is
	 * written only when not read-only, but savePrefs runs in every case.
	 */
	public final void setDrawTool(final int newTool) {
		if (colOffset == newTool || !editMode && newTool == 7)
			return; // not allowed

		// Tool 1 never resets the grid view. Any other tool resets it when switching to or from
		// tool 7 relative to lastNormalTool, or while gridView.bottomBars is non-null. For
		// example, lastNormalTool 7 and newTool 2 gives reset(true).
		if (newTool != 1) {
			final int lastTool = lastNormalTool;
			if (lastTool != newTool && (newTool == 7 || lastTool == 7 || gridView.bottomBars != null))
				gridView.reset(true);
		}

		// Orientation is read before the preference writes so it can be compared at the end;
		// handles are refreshed only when darkTheme is set and isPortrait() now answers
		// differently.
		final boolean vert = isPortrait();

		colOffset = newTool;

		final UApp app = UApp.instance;
		app.prefsChanged = true;

		if (!isReadOnly) {
			app.setStringPref(MathUtil2.toName(newTool), editMode ? "DRAW_TOOL_ED" : "DRAW_TOOL");
		}

		// lastNormalTool follows colOffset only while isPortrait() is false; in portrait,
		// setDrawToolSimple updates it instead.
		if (!isPortrait() && lastNormalTool != colOffset) {
			lastNormalTool = colOffset;

			if (!isReadOnly) {
				UApp.instance.setStringPref(MathUtil2.toName(lastNormalTool),
						editMode ? "DRAW_TOOL_NM_ED" : "DRAW_TOOL_NM");
			}
		}

		// bottomSlotIndex only follows tools that have an item in bottomToolbar2 under the name
		// MathUtil2.toName gives.
		if (bottomSlotIndex != colOffset && bottomToolbar2.findItemByName(MathUtil2.toName(colOffset)) != null) {
			bottomSlotIndex = colOffset;

			if (!isReadOnly) {
				UApp.instance.setStringPref(MathUtil2.toName(bottomSlotIndex),
						editMode ? "DRAW_TOOL_SM_ED" : "DRAW_TOOL_SM");
			}
		}

		// gridPadding keeps the most recent of tools 2, 3 and 4, so it is unchanged by any other
		// tool.
		if (gridPadding != colOffset && (colOffset == 2 || colOffset == 4 || colOffset == 3)) {
			gridPadding = colOffset;

			if (!isReadOnly) {
				UApp.instance.setStringPref(MathUtil2.toName(gridPadding),
						editMode ? "DRAW_TOOL_LASTDRAW_ED" : "DRAW_TOOL_LASTDRAW");
			}
		}

		UApp.instance.savePrefs();

		if (darkTheme && isPortrait() != vert) {
			gridView.refreshHandles();
		}

		updateToolbarSelection();
	}

	/**
	 * Edit mode leaves the side toolbars alone. leftToolbar is always aligned to undoItem and
	 * given its cross-axis margin. leftToolbar2 is aligned only when rebuild is true, and without
	 * the margin.
	 */
	public final void updateSideToolbars(final boolean rebuild) {
		if (editMode)
			return;

		positionToolbar(undoItem, leftToolbar, 0.0f, true);

		if (rebuild)
			positionToolbar(undoItem, leftToolbar2, 0.0f, false);
	}

	/**
	 * Rebuilds every toolbar from the saved int list. It returns false when there is no parsable
	 * list or when any exception occurs, for example reading past the array end if terminators are
	 * missing. Toolbars are cleared before the list is fully read.
	 */
	public final boolean restoreCustomToolbar() {
		String saved = UApp.instance.getPref(editMode ? "CUSTOM_TB_ED" : "CUSTOM_TB", null);

		try {
			int[] items = parseIntList(10, saved);
			if (items == null)
				return false;
			int cnt = 0;
			// Starts as every known item. Items placed on regular toolbars are removed, and
			// whatever remains afterwards goes back to its default toolbar.
			final TreeMap unplaced = new TreeMap(clueMap);

			elements.clear();
			dirtyItems.clear();

			for (Object o : toolbarsById.values()) {
				final Toolbar v = (Toolbar) o;
				v.clearElements(true);
			}

			boolean hasCustomBar = false;

			// saved layout: toolbar id, its item ids, 0, ..., 0
			Toolbar t;
			// Example list [3, 11, 12, 0, 5, 0, 0, 20, 0]: toolbar 3 receives items 11 and 12,
			// toolbar 5 stays empty, the lone 0 ends the groups, and item 20 is passed to
			// restoreExtraItem.
			do {
				final int toolId = items[cnt++];

				if (toolId == 0)
					break;

				t = (Toolbar) toolbarsById.get(toolId);

				if (t == null)
					continue;

				boolean customBar = false;

				if (t == customToolbar) { // items inside custom toolbar are cloned
					customBar = true;
					hasCustomBar = true;
				}

				View v;
				do {
					final int itemId = items[cnt++];

					if (itemId == 0) {
						// Each toolbar is resized once, when its item terminator is reached.
						t.resizeItems2(true, false);
						break;
					}

					v = (View) clueMap.get(itemId);
					if (v != null) {
						// Cloned items are not removed from unplaced, so the original also returns
						// to its default toolbar. A null clone is dropped.
						if (customBar) {
							if (v instanceof ToolbarItem) {
								final ToolbarItem v2 = cloneItem((ToolbarItem) v);
								if (v2 != null) {
									t.addElement(-1, v2, false);
								}
							}
						} else {
							unplaced.remove(itemId);
							t.addElement(-1, v, false);
						}
					}
				} while (true);

			} while (true);

			// items missing from the saved layout go back to their default toolbars
			if (!unplaced.isEmpty()) {
				for (PairList pair : toolbarGroups) {
					t = (Toolbar) toolbarsById.get(pair.key);
					boolean add = false;
					// Insertion starts at 0 on a reversedGravity toolbar, otherwise at -1, the
					// same index the saved-order loop above uses.
					int item_index = t.reversedGravity ? 0 : -1;

					for (ItemRules itemm : (ItemRules[]) pair.items) {
						final int type = itemm.kind;
						final int id = itemm.itemId;

						// Kind 3 applies in both modes, kind 2 only in edit mode, kind 1 only
						// outside it.
						if ((type == 3) || (editMode && type == 2) || (!editMode && type == 1)) {
							View v = (View) unplaced.get(id);
							// An item already on this toolbar moves the insertion point just after
							// it, so missing items land next to their default neighbour.
							if (v == null) {
								// insert the next missing items after this one
								for (int k = 0; k < t.getElementsCount(); k++) {
									View v0 = (View) t.elements.get(k);

									if ((v0 instanceof ToolbarItem) && ((ToolbarItem) v0).getItemId() == id) {
										item_index = k + 1;
										break;
									}
								}
							} else {
								unplaced.remove(id);
								t.addElement(item_index, v, false);
								add = true;
							}
						}
					}

					if (add) {
						t.resizeItems2(true, false);
					}
				}
			}

			// Runs after all placement, so elements reflects mainToolbar's final contents.
			for (View v0 : mainToolbar.getElementsIter()) {
				elements.add(v0);
			}

			// After the groups, the list continues with extra item ids up to a 0; ids that are not
			// ToolbarItems are skipped.
			do {
				final int itemId = items[cnt++];

				if (itemId == 0)
					break;

				View v = (View) clueMap.get(itemId);
				if (v instanceof ToolbarItem) {
					restoreExtraItem((ToolbarItem) v);
				}

			} while (true);

			// When the saved layout had no group for customToolbar, it is built by
			// initCustomToolbar instead.
			if (!hasCustomBar) {
				initCustomToolbar();
			}
		} catch (final Exception e0) {
			return false;
		}

		return true;
	}

	/**
	 * When isPortrait() is false, this is just setDrawTool. In portrait, only lastNormalTool and
	 * bottomSlotIndex change while colOffset is kept. The grid reset follows the same tool-7 and
	 * bottomBars rule, and savePrefs is not called on this path.
	 */
	public final void setDrawToolSimple(final int newDraw) {
		if (!isPortrait()) {
			setDrawTool(newDraw);
		} else {
			if (lastNormalTool == newDraw)
				return;

			if (newDraw == 7 || lastNormalTool == 7 || gridView.bottomBars != null)
				gridView.reset(true);

			lastNormalTool = newDraw;

			if (!isReadOnly) {
				UApp.instance.setStringPref(MathUtil2.toName(newDraw), editMode ? "DRAW_TOOL_NM_ED" : "DRAW_TOOL_NM");
			}

			if (bottomSlotIndex != lastNormalTool
					&& bottomToolbar2.findItemByName(MathUtil2.toName(lastNormalTool)) != null) {
				bottomSlotIndex = lastNormalTool;

				if (!isReadOnly) {
					UApp.instance.setStringPref(MathUtil2.toName(bottomSlotIndex),
							editMode ? "DRAW_TOOL_SM_ED" : "DRAW_TOOL_SM");
				}
			}

			updateToolbarSelection();
		}
	}

	/**
	 * Slides tb along the layout axis (top margin when verticalLayout, left margin otherwise) to
	 * centre it on the dragged item or on alignTo, clamped inside the parent. The tag receives the
	 * anchor's relative position within tb. Example: parent 1000, tb 300, alignTo left 900 and
	 * width 100 gives point 950 and pos 800, clamped to 700, so the tag is 250/300 ≈ 0.83. With
	 * autoHide or busy2 set, pos stays 0 and the tag is 0.5.
	 */
	public final void positionToolbar(final View alignTo, final Toolbar tb, final float offset, final boolean initOnly) {
		final boolean calcPosition = !autoHide && !busy2;

		Util.Point p = null;

		if (calcPosition && tb.draggedItem != null) {
			p = ViewUtils.getItemPoint(tb.draggedItem, mainLayout);
		}

		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tb.getLayoutParams();

		float panelCenter = 0.5f;
		float pos = 0;

		if (calcPosition && alignTo != null) {
			final int tbVal = verticalLayout ? tb.getHeight() : tb.getWidth();
			final ViewGroup parent = (ViewGroup) tb.getParent();
			final int parentVal = verticalLayout ? parent.getHeight() : parent.getWidth();

			final float point;
			if (p != null) {
				// center of the dragged item
				point = verticalLayout ? p.y + 0.5f * tb.draggedItem.getHeight()
						: p.x + 0.5f * tb.draggedItem.getWidth();
				pos = point - 0.5f * tbVal;
			} else {
				// center of the item the toolbar is aligned to
				point = verticalLayout ? alignTo.getTop() + 0.5f * alignTo.getHeight()
						: alignTo.getLeft() + 0.5f * alignTo.getWidth();
				pos = point - 0.5f * tbVal + offset * 0.0f;
			}

			pos = Math.max(Math.min(pos, parentVal - tbVal), 0.0f);

			panelCenter = 0.0f;
			// The zero check avoids dividing by a toolbar that has not been measured yet; the tag
			// then stays 0.
			if (tbVal > 0) {
				panelCenter = CommonUtils.clampFloat((point - pos) / tbVal, 0.0f, 1.0f);
			}
		}

		// All four margins are cleared first so a margin from the other axis cannot survive an
		// orientation change.
		params.rightMargin = 0;
		params.leftMargin = 0;

		params.topMargin = 0;
		params.bottomMargin = 0;

		if (verticalLayout) {
			params.topMargin = (int) pos;
		} else {
			params.leftMargin = (int) pos;
		}

		// initOnly also sets the cross-axis margin. With a dragged item it is the item's distance
		// to the far edge, clamped to [0, layout size minus tb thickness]; otherwise it is the
		// tb_h or tb_h_compact dimension. It is 0 whenever the position is not calculated, and
		// isNightMode moves a vertical margin to the left side.
		if (initOnly) {
			int margin = 0;
			if (calcPosition) {
				if (p != null) {
					final View dragged = tb.draggedItem;
					final int draggedVal = verticalLayout ? tb.getWidth() : tb.getHeight();
					final int ofsVal = verticalLayout ? mainLayout.getWidth() : mainLayout.getHeight();
					final int dist;
					if (verticalLayout) {
						dist = isNightMode ? dragged.getWidth() + p.x : ofsVal - p.x;
					} else {
						dist = ofsVal - p.y;
					}
					margin = Math.max(Math.min(dist, ofsVal - draggedVal), 0);
				} else {
					margin = (int) getResources().getDimension(compactMode ? R.dimen.tb_h_compact : R.dimen.tb_h);
				}
			}

			if (verticalLayout) {
				if (isNightMode)
					params.leftMargin = margin;
				else
					params.rightMargin = margin;
			} else {
				params.bottomMargin = margin;
			}

		}

		tb.setLayoutParams(params);

		tb.setTag(Float.valueOf(panelCenter));
	}

	/**
	 * Only standard games load. Bytes that are given, or that are found for the owner, are passed
	 * straight to loadState with no fallback. Otherwise the two slot files are tried in order and
	 * the first success wins. When no slot loads, the type bits are zeroed even if no file
	 * existed, and false is returned.
	 */
	public final boolean loadGame(byte[] data) {
		if (gameState.isStandard()) {
			if (data == null) {
				data = UApp.instance.loadSaveBytes(gameState.getOwnerName());
			}
			if (data != null) {
				return loadState(null, data);
			} else {
				boolean hasError = false;
				int fileSize = 0;

				for (int i = 0; i < 2; i++) {
					File file1 = UApp.instance.getFileStreamPath(gameState.getSaveFileName(i));

					if (file1.exists()) {
						boolean res = loadState(file1, null);

						if (res) {
							// Success from the second slot is logged, as a sign that the first
							// slot was unreadable or absent.
							if (i > 0) {
								Exception e = new Exception("game loaded from second slot");
								UApp.logError(e, false);
							}
							return true;
						} else {
							fileSize = (int) file1.length();
							hasError = true;
						}
					}
				}

				int type1 = gameState.getTypeBits();
				int size = gameState.getSize();
				gameState.setTypeBits(0);

				// Failed files are deleted and reported. Sizes from 2 to 98 are printed as "p",
				// and fileSize holds the length of the last failed file, so type 5 at size 20
				// gives "...E 5 p fsz: N".
				if (hasError) {
					gameState.deleteSaves();
				}

				if (hasError) {
					String mgs = "load game failed from all slots ";

					mgs = mgs + (hasError ? "E" : "N") + " " + type1 + " " + (size > 1 && size < 99 ? "p" : (Object) Integer.valueOf(size));

					if (hasError) {
						mgs += " fsz: " + fileSize;
					}

					Exception e = new Exception(mgs);
					UApp.logError(e, false);
				}
			}
		}

		return false;
	}

	/**
	 * "stylus_used" is logged once per app flag. Stylus mode then switches on only when the
	 * tutorial is done, it is not already on (dirty), isPortrait() is false and cursor mode is
	 * off. The explanatory hint appears only if no other hint is open and STYLUS_HINT_SHOWN is
	 * unset.
	 */
	public final void checkStylusMode() {
		if (!UApp.instance.stylusUsed) {
			UApp.instance.logEvent("stylus_used");
			UApp.instance.stylusUsed = true;
		}

		if (!already_tutored || dirty || isPortrait() || cursorModeOn)
			return;

		// dirty marks stylus mode here; once set, later calls return at the guard above.
		dirty = true;
		updateStylusButton();

		if (!UApp.instance.stylusModeOn) {
			UApp.instance.logEvent("stylus_mode_on");
			UApp.instance.stylusModeOn = true;
		}

		if (hintDialog != null || UApp.instance.getBoolPref("STYLUS_HINT_SHOWN", false))
			return;

		String hint0 = getString(R.string.mode_activated) + " " + getString(R.string.stylus_draws_finger_moves);

		BottomDialog dialog = new BottomDialog(adContainer, hint0);
		dialog.icon = dialog.context.getResources().getDrawable(R.drawable.ic_stylus_mode);
		hintDialog = dialog;
		dialog.addButtonFromResource(R.string.Ok, new ActionClickListener2(0));
		showHintDialog(dismissListener);
	}

	/**
	 * Picks a side for bottomToolbar3 from whether anchorItem's centre lies in the first half of
	 * its parent. The value -1 turns a RelativeLayout rule on and 0 removes it. Vertically, the
	 * left/right side follows isNightMode and top is chosen only when left is true; horizontally,
	 * the side follows left and the bar stays at the bottom.
	 */
	public final void layoutToolbars2() {
		boolean autoPos = autoHide || busy2;

		final ViewGroup anchorParent = (ViewGroup) anchorItem.getParent();
		final int parentVal = verticalLayout ? anchorParent.getHeight() : anchorParent.getWidth();

		final float anchor = verticalLayout ? anchorItem.getTop() + 0.5f * anchorItem.getHeight()
				: anchorItem.getLeft() + 0.5f * anchorItem.getWidth();

		boolean left = anchor < parentVal * 0.5f;

		final RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottomToolbar3.getLayoutParams();
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, ((verticalLayout ? isNightMode : left)) ? -1 : 0);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, (verticalLayout ? !isNightMode : !left) ? -1 : 0);
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, verticalLayout && left ? -1 : 0);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, verticalLayout && left ? 0 : -1);
		bottomToolbar3.setLayoutParams(params2);

		positionToolbar(menuItem, bottomToolbar, 0.0f, true);
		updateSideToolbars(true);
		layoutColorToolbar(true);

		// The margin pass below runs only in auto mode, where positionToolbar has just left these
		// toolbars with zero margins.
		if (!autoPos)
			return;

		// Pushes the bars past the space not covered by adContainer plus bottomToolbar3's
		// thickness.
		int tv3 = verticalLayout ? mainLayout.getWidth() - adContainer.getWidth()
				: mainLayout.getHeight() - adContainer.getHeight();
		final int tbVal = verticalLayout ? bottomToolbar3.getWidth() : bottomToolbar3.getHeight();
		tv3 += tbVal;

		final int smallestWidth = UApp.instance.getSmallestWidth();
		// Holds for smallestWidth of 600 or more, or 360 or more when isWideLayout() equals
		// verticalLayout. For example, width 400 with both true and density 2 adds 30 px.
		if (smallestWidth >= 600 || smallestWidth >= 360 && (!isWideLayout() || verticalLayout)
				&& (isWideLayout() || !verticalLayout)) {
			tv3 += (int) (density * 15.0F);
		}

		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar4.getLayoutParams();

		params.rightMargin = 0;
		params.leftMargin = 0;
		params.topMargin = 0;
		params.bottomMargin = 0;

		if (verticalLayout) {
			if (isNightMode)
				params.leftMargin = tv3;
			else
				params.rightMargin = tv3;
		} else {
			params.bottomMargin = tv3;
		}

		bottomBar4.setLayoutParams(params);

		// Overwrites the margins positionToolbar gave bottomToolbar earlier in this method.
		final RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) bottomToolbar.getLayoutParams();
		params3.rightMargin = 0;
		params3.leftMargin = 0;
		params3.topMargin = 0;
		params3.bottomMargin = 0;

		if (verticalLayout) {
			if (isNightMode)
				params3.leftMargin = tv3;
			else
				params3.rightMargin = tv3;
		} else {
			params3.bottomMargin = tv3;
		}

		bottomToolbar.setLayoutParams(params3);
	}

	/**
	 * Offers to fill trivial marks only outside edit and read-only mode, with the preference on
	 * and no hint open.
	 */
	public final void suggestFillTrivial() {

		if (editMode || isReadOnly
				|| !UApp.instance.getBoolPref("SUGGEST_FILL_TRIVIAL", true)
				|| hintDialog != null) return;

		int difficulty = 0;

		// only offered for big enough boards
		if (gameState2.rows > 10 && gameState2.cols >= 10
				|| gameState2.cols > 10 && gameState2.rows >= 10
				|| gameState2.rows >= 15 || gameState2.cols >= 15) {
			difficulty = 1;
		}

		if (difficulty == 0)
			return;

		// The count from fillAutoMarks(true) is shown in the dialog; a count of zero offers
		// nothing.
		int fillCount = editMode ? 0 : fillAutoMarks(true);

		if (fillCount > 0) {
			String hint = getString(R.string.ask_fill_trivial);
			hint = String.format(hint, Integer.valueOf(fillCount));

			hintDialog = new BottomDialog(adContainer, hint);
			hintDialog.addButtonFromResource(R.string.No, null);
			hintDialog.addButtonFromResource(R.string.Yes, new GameClickListener(this, 10));
			fillHintShown = true;

			showHintDialog(dismissListener);
		}
	}

	/**
	 * Hides the colors hint once and remembers that per mode, unless read-only.
	 */
	public final void hideColorsHint() {
		if (colorsHintShown) {
			findViewById(R.id.colorsEdHint).setVisibility(View.GONE);

			if (!isReadOnly) {
				UApp.instance.setBoolPref(
						editMode ? "ed_colors_hint_shown" : "game_colors_hint_shown", true);
			}

			colorsHintShown = false;
		}
	}

	/**
	 * The color toolbar's item count selects the offset passed to positionToolbar: 7 items give 1,
	 * 6 give 0.5, otherwise 0. bottomRightToolbar is aligned only on final init, and without the
	 * margin.
	 */
	public final void layoutColorToolbar(boolean finalInit) {
		final int elementsCount = bottomToolbar2.getElementsCount();
		float tag = 0.f;

		if (elementsCount == 7) {
			tag = 1.f;
		} else if (elementsCount == 6) {
			tag = 0.5f;
		}

		positionToolbar(clearItem5, bottomToolbar2, tag, true);

		if (finalInit)
			positionToolbar(clearItem5, bottomRightToolbar, 0.0f, false);
	}

	/**
	 * Acts only in read-only mode, scheduling a refresh when the current level has flag 0x200.
	 */
	public final void applyFlaggedState() {
		if (isReadOnly) {
			GameState mg = currentLevelInfo();
			if (mg != null && (mg.flags & 0x200) != 0) {
				scheduleRefresh();
			}
		}
	}

	/**
	 * Items 112 and 99 have a board-size limit: 99 uses BoardState's max slots and 112 its own
	 * power2. For example, power2 15 on a 20x10 board is refused. All other items are always
	 * allowed.
	 */
	public final boolean isToolAllowed(Item2 val) {
		if (CommonUtils.equalsAny(val.itemId, 112, 99)) {
			int power1;

			if (val.itemId == 99)
				power1 = BoardState.instance.getMaxSlots(false);
			else
				power1 = val.power2;

			if (gameState2.rows > power1 || gameState2.cols > power1) {
				return false;
			}
		}

		return true;
	}

}
