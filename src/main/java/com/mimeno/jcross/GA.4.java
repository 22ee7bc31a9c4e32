/*
 * Runs the puzzle game screen: it tracks the active tool mode, arranges the toolbars for
 * horizontal, vertical and reversed layouts, and builds the colour palette row. currentMode2 is
 * the one active mode; refreshToolbarSelection copies it onto every tool item and onto the two
 * drop-down items menuItem and undoItem, whose remembered modes are defaultMode and
 * lastSelectedIndex2. updateToolbarOrientation reads the toolbar-position preference and swaps
 * view dimensions and RelativeLayout rules when the axis or direction changes.
 * relayoutToolbarItems then moves overflow items between mainToolbar and bottomToolbar3 to match
 * how many icons fit along that axis. Both layout methods return early until their container has a
 * non-zero measured size, so they must be called again after layout.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeno.views.LinearLayoutSwipe;
import com.mimeno.views.PaletteBtn;
import com.mimeno.views.VerticalTextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import unnamed.ActionClickListener;
import unnamed.ActionTask;
import unnamed.AtomicHelperBase;
import unnamed.BaseActivity;
import unnamed.BoardAnimator;
import unnamed.BoardState;
import unnamed.CardState;
import unnamed.CustomColorDialog;
import unnamed.Grid;
import unnamed.GuildScreen;
import unnamed.LicenseBuilder;
import unnamed.ListListener;
import unnamed.MathUtil;
import unnamed.PaletteClickListener;
import unnamed.PaletteColorSlot;
import unnamed.SpanTextUtils;
import unnamed.ToolModes;

public class GA extends BaseActivity {

	public ToolbarItem hintCountItem;
	public boolean cursorHintsVisible;
	public boolean autoFill;
	public boolean gameStarted;
	public float zoomLevel;
	public ToolbarItem aboutItem;
	public boolean drawToolbarExpanded;
	public boolean hasPendingInput;
	public BoardAnimator boardView;
	public LinearLayout bottomBar;
	public boolean blockToolbarExpanded;
	public int currentTheme;
	public View rootView;
	public RelativeLayout colorBarHolder;
	public boolean eraserHidden;
	public LinearLayout gameLayout;
	public ToolbarItem hintItem;
	public RelativeLayout gridWrapper;
	public ToolbarItem redoItem;
	public LinearLayout contentLayout;
	public boolean inputLocked;
	public LinearLayoutSwipe swipeLayout;
	public ToolbarItem menuItem;
	public boolean verticalLayout;
	public ToolbarItem blackItem;
	public boolean reversedLayout;
	public LinearLayout toolsLayout;
	public ToolbarItem whiteItem;
	public PorterDuffColorFilter[] colorFilters;
	public LinearLayout progressHolder;
	public ToolbarItem emptyItem;
	public ProgrBarRRect progressBar;
	public ToolbarItem undoItem;
	public ProgrBarRRect progressBar2;
	public ToolbarItem putItem;
	public boolean compactMode;
	public RelativeLayout progressFrame;
	public ToolbarItem gridItem;
	public int gridPadding;
	public TextView progressText;
	public ToolbarItem pointInItem;
	public int labelMinWidth;
	public ToolbarItem pointStartItem;
	public ToolbarItem pointOutItem;
	public Bitmap backgroundBitmap;
	public ToolbarItem measureItem;
	public int backgroundFitType;
	public ToolbarItem insertItem;
	public boolean autoHide;
	public Toolbar mainToolbar;
	public ToolbarItem deleteItem;
	public Toolbar bottomToolbar;
	public ToolbarItem showItem;
	public Toolbar leftToolbar;
	public ToolbarItem hideItem;
	public boolean dirty;
	public ToolbarItem letterItem;
	public Toolbar extraToolbar;
	public ToolbarItem iconItem;
	public ToolbarItem textItem;
	public Toolbar bottomToolbar3;
	public boolean editMode;
	public Toolbar bottomToolbar2;
	public Toolbar centerToolbar;
	public int gridSize;
	public Toolbar bottomToolbar4;
	public Toolbar bottomToolbar5;
	public ToolbarItem shareItem;
	public float animStart;
	public float animStart2;
	public ToolbarItem pinToggleItem;
	public ToolbarItem settingsItem;
	public boolean isNightMode;
	public ToolbarItem pencilItem;
	public ToolbarItem eraserItem;
	public SeekBar zoomSeekBar;
	/**
	 * The active tool mode, compared against fixed mode numbers in refreshToolbarSelection to
	 * decide which items are selected.
	 */
	public int currentMode2;
	public float panelAlpha;
	public boolean panelVisible;
	/**
	 * Mode whose item menuItem last displayed from bottomToolbar; kept when the active mode has no
	 * item there.
	 */
	public int defaultMode;
	public boolean isPanelBackgroundSet;
	/**
	 * Mode whose item undoItem last displayed from leftToolbar; plays the same role as defaultMode
	 * for the left drop-down.
	 */
	public int lastSelectedIndex2;
	public TextView titleText;
	public float density;
	/**
	 * When true, setPanelVisible(false, false) leaves bottomToolbar4 on screen unless an animation
	 * is running.
	 */
	public boolean isPanelPinned;
	public Toolbar customToolbar;
	public int screenMode;
	public int prevScreenMode;
	public boolean isReadOnly;
	public String puzzleId;
	/**
	 * Horizontal position of customToolbar in ten-thousandths of the free width; a negative value
	 * means centred.
	 */
	public int floatingX;
	public String puzzleName2;
	public float cellWidth;
	/**
	 * Vertical position of customToolbar in ten-thousandths of the free height; a negative value
	 * means three quarters down.
	 */
	public int cellIndex;
	public boolean animating;
	public CustomColorDialog colorDialog;
	/**
	 * Monitor held by reloadBackground while it recycles and replaces backgroundBitmap.
	 */
	public final Object lock = new Object();
	public final Grid gameState2 = new Grid();
	public long startTime = 0L;
	public float scale = 1.0F;
	public final HashMap cache = new HashMap<>();
	/**
	 * Slot 0 is the item whose icon and accent updateStylusButton switches on the dirty flag.
	 */
	public final ToolbarItem[] toolbarItems = new ToolbarItem[8];
	public int lastSelectedIndex = -1;
	/**
	 * Reference order of the toolbar views; relayoutToolbarItems uses it to find where a restored
	 * item belongs on mainToolbar.
	 */
	public final ArrayList editableViews = new ArrayList<>();
	/**
	 * Items allowed to move between mainToolbar and bottomToolbar3; overflow moves them front to
	 * back and restoring walks back to front, so the last item moved out is the first to return.
	 */
	public final ArrayList dirtyItems = new ArrayList<>();

	/**
	 * With isBlockTool true only the modes 15–18 items are updated; the per-tool items and the
	 * menuItem drop-down stay as they are, while undoItem is still updated unless in edit mode.
	 */
	public final void refreshToolbarSelection(boolean isBlockTool) {
		if (!isBlockTool) {
			blackItem.setSelected(currentMode2 == 1);
			whiteItem.setSelected(currentMode2 == 2);
			if (!editMode) {
				emptyItem.setSelected(currentMode2 == 3);
				putItem.setSelected(currentMode2 == 4);
				gridItem.setSelected(currentMode2 == 8);
				pointInItem.setSelected(currentMode2 == 12);
				pointStartItem.setSelected(currentMode2 == 13);
				pointOutItem.setSelected(currentMode2 == 14);
				measureItem.setSelected(currentMode2 == 9);
				insertItem.setSelected(currentMode2 == 10);
				deleteItem.setSelected(currentMode2 == 11);
			}
			textItem.setSelected(currentMode2 == 5);
		}

		if (!editMode) {
			showItem.setSelected(currentMode2 == 15);
			hideItem.setSelected(currentMode2 == 16);
			letterItem.setSelected(currentMode2 == 17);
			iconItem.setSelected(currentMode2 == 18);
		}

		if (!isBlockTool) {
			ToolbarItem toolbarItem = null;
			// Three-step choice for menuItem: the active mode's item in bottomToolbar becomes the
			// new default; failing that the remembered defaultMode's item; failing that the first
			// item, whose mode is looked up by user index. Example: currentMode2 4 with no item
			// there and defaultMode 1 present shows mode 1's item, left unselected because 4 != 1.
			if (defaultMode != currentMode2) {
				toolbarItem = bottomToolbar.findItemById(ToolModes.itemIdOf(currentMode2));
				if (toolbarItem != null) {
					defaultMode = currentMode2;
				}
			}
			if (toolbarItem == null) {
				toolbarItem = bottomToolbar.findItemById(ToolModes.itemIdOf(defaultMode));
				if (toolbarItem == null) {
					toolbarItem = bottomToolbar.getFirstItem();
					if (toolbarItem != null) {
						defaultMode = ToolModes.all(18)[toolbarItem.getUserInd()];
					}
				}
			}
			if (toolbarItem != null) {
				menuItem.setSelectedItem(toolbarItem);
				menuItem.setSelected(currentMode2 == defaultMode);
			}
		}

		// Edit mode stops here, so leftToolbar, undoItem and lastSelectedIndex2 are left untouched
		// while editing.
		if (editMode) {
			return;
		}

		// Same fallback as for menuItem, applied to leftToolbar; an empty leftToolbar returns
		// without changing undoItem.
		ToolbarItem toolbarItem2 = null;
		if (lastSelectedIndex2 != currentMode2) {
			toolbarItem2 = leftToolbar.findItemById(ToolModes.itemIdOf(currentMode2));
			if (toolbarItem2 != null) {
				lastSelectedIndex2 = currentMode2;
			}
		}
		if (toolbarItem2 == null) {
			toolbarItem2 = leftToolbar.findItemById(ToolModes.itemIdOf(lastSelectedIndex2));
			if (toolbarItem2 == null) {
				toolbarItem2 = leftToolbar.getFirstItem();
				if (toolbarItem2 == null) {
					return;
				}
				lastSelectedIndex2 = ToolModes.all(18)[toolbarItem2.getUserInd()];
			}
		}
		undoItem.setSelectedItem(toolbarItem2);
		undoItem.setSelected(currentMode2 == lastSelectedIndex2);
	}

	/**
	 * Fits the visible items of mainToolbar to the space along the toolbar axis, moving the extras
	 * to bottomToolbar3 or bringing them back, then refreshes sizes and layout.
	 */
	public final void relayoutToolbarItems() {
		if (boardView == null) {
			return;
		}
		int fitDim;
		int width = gridWrapper.getWidth();
		int height = gridWrapper.getHeight();
		// Before the first layout pass the wrapper is zero-sized, and the item count would be
		// meaningless.
		if (width == 0 || height == 0) {
			return;
		}
		// fitDim is the length along the toolbar's own axis: height when the toolbars run
		// vertically, width otherwise.
		if (verticalLayout) {
			fitDim = height;
		} else {
			fitDim = width;
		}
		int toolbarIconSize = (int) getResources().getDimension(R.dimen.tb_ico_sz);
		int pad = (int) getResources().getDimension(R.dimen.tb_pad);
		// Example: fitDim 720, pad 8 and icon size 48 give (720 - 16) / 48 = 14 slots, and compact
		// mode allows 15.
		int maxItems = (fitDim - (pad * 2)) / toolbarIconSize;
		if (maxItems <= 0) {
			return;
		}
		if (compactMode) {
			maxItems++;
		}
		int itemCount = 0;
		ArrayList<View> elementsIter = mainToolbar.getElementsIter();
		int size = elementsIter.size();
		for (int i = 0; i < size; i++) {
			View view = elementsIter.get(i);
			// Only visible ToolbarItem views take a slot; other element views and hidden items are
			// ignored.
			if ((view instanceof ToolbarItem) && view.getVisibility() == View.VISIBLE) {
				itemCount++;
			}
		}

		// dirtyItems = items that may move between the main toolbar and bottomToolbar3
		ArrayList dirtyItems = this.dirtyItems;
		if (itemCount > maxItems) {
			// Too many items -- move overflowing ones to bottomToolbar3
			int idx = 0;
			// Stops once the count fits or the list runs out, so the bar can still overflow when
			// too few items are movable; items already off mainToolbar are skipped without
			// changing the count.
			while (itemCount > maxItems && idx < dirtyItems.size()) {
				ToolbarItem item = (ToolbarItem) dirtyItems.get(idx);
				Toolbar parent = item.getParentToolbar();
				if (parent == mainToolbar) {
					parent.removeElement(item, false);
					// Any moved item other than redoItem, hintItem or the one with id 0xf5 goes to
					// the front of bottomToolbar3.
					int insertIdx = 0;
					if (item == redoItem) {
						// placed before the last element of bottomToolbar3
						if (bottomToolbar3.getElementsCount() > 0) {
							insertIdx = bottomToolbar3.getElementsCount() - 1;
						} else {
							insertIdx = 0;
						}
					} else if (item == hintItem) {
						// placed right before redoItem
						insertIdx = bottomToolbar3.elements.indexOf(redoItem);
						if (insertIdx < 0) {
							insertIdx = 0;
						}
					} else if (item.getItemId() == 0xf5) {
						// appended at the end
						insertIdx = bottomToolbar3.getElementsCount();
					}
					bottomToolbar3.addElement(insertIdx, item, false);
					itemCount--;
				}
				idx++;
			}
		} else if (itemCount < maxItems) {
			// Room available -- restore items from bottomToolbar3 back to main
			int idx = dirtyItems.size() - 1;
			// Restores only while a slot is free; items already on mainToolbar are skipped, which
			// keeps the walk from undoing earlier positions.
			while (itemCount < maxItems && idx >= 0) {
				ToolbarItem item = (ToolbarItem) dirtyItems.get(idx);
				Toolbar parent = item.getParentToolbar();
				if (parent != mainToolbar) {
					parent.removeElement(item, false);
					// Insert after the nearest preceding editable item already on the main toolbar
					ArrayList editable = editableViews;
					int editableIdx = editable.indexOf(item);
					int insertAt;
					// If no earlier view in editableViews is found on mainToolbar, the item goes
					// to the front of the main bar.
					if (editableIdx <= 0) {
						insertAt = 0;
					} else {
						int prevIdx = editableIdx;
						while (true) {
							prevIdx--;
							if (prevIdx <= 0) {
								insertAt = 0;
								break;
							}
							View prevView = (View) editable.get(prevIdx);
							int pos = mainToolbar.elements.indexOf(prevView);
							if (pos != -1) {
								insertAt = pos + 1;
								break;
							}
						}
					}
					mainToolbar.addElement(insertAt, item, false);
					itemCount++;
				}
				idx--;
			}
		}
		// After the moves, bottomToolbar3 re-wraps its rows to fitDim and the main bar resizes, so
		// both match the new distribution before layout runs.
		bottomToolbar3.fitElementsPerRow(fitDim);
		updateUndoRedoEnabled();
		mainToolbar.resizeItems(true, true);
		layoutToolbars2();
		// Task 14 is posted rather than run, so it executes after the current UI pass.
		getUiHandler().post(new ActionTask(this, 14));
		refreshLayout();
	}

	/**
	 * Reloads the edit-mode background image; outside edit mode or without a saved file the
	 * current bitmap is kept.
	 */
	public final void reloadBackground() {
		if (!editMode || !hasSavedFile()) {
			return;
		}
		// Recycling and replacing happen under lock, so other code synchronizing on lock never
		// sees a recycled bitmap.
		synchronized (lock) {
			if (backgroundBitmap != null) {
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}
			File backImageFile = getBackImageFile();
			// With no background file the bitmap stays null and the method returns without
			// touching the seek bar or refreshing the overlay.
			if (backImageFile == null) {
				return;
			}
			backgroundBitmap = AtomicHelperBase.decodeScaledBitmap(backImageFile, null, null, 512, 512);
			backgroundFitType = UApp.instance.getInt(0, "LAY_BACK_FIT_TYPE");
			// The zoom seek bar is visible only when a bitmap was decoded, and the panel is
			// re-laid out to take the change.
			boolean isVisible = backgroundBitmap != null;
			View seekBar = zoomSeekBar;
			if (seekBar != null) {
				seekBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				updatePanelLayout(true, false, false);
			}
		}
		// The overlay is refreshed after the lock is released, so it redraws with the new bitmap
		// and fit type.
		boardView.overlay.refresh();
	}

	/**
	 * The first three rule strings are joined with newlines and passed to MathUtil.join with a
	 * blank-line separator; the sync text is appended, markup is applied to the spannable, and the
	 * result is shown in a dialog with an embedded guide layout.
	 */
	public final void showGameRules(boolean replay) {
		String msg = MathUtil.join(getString(R.string.game_rules_p0) + '\n' + getString(R.string.game_rules) + '\n' + getString(R.string.game_rules_p2), "\n\n")
				.append(getString(R.string.game_rules_sync)).toString();

		SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
		SpanTextUtils.applyMarkup(this, ssb);
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_guide_embed, null);
		LicenseBuilder.showDecoratedDialog(this, ssb, false, null, true, true, true, 0, view, true, R.dimen.dlg_ext_w, false, false, false, null);
		// Only a non-replay opening logs the "open_guide" event.
		if (!replay)
			UApp.instance.logEvent("open_guide");
	}

	/**
	 * Shows the stylus icon with an accent when dirty is true, and the move icon without accent
	 * otherwise.
	 */
	public final void updateStylusButton() {
		ToolbarItem toolbar_item = toolbarItems[0];
		toolbar_item.setImageResource(dirty ? R.drawable.ic_stylus_mode : R.drawable.ic_move);
		toolbar_item.setAccent(this.dirty);
	}

	/**
	 * Places customToolbar inside its parent from floatingX and cellIndex; autoHide skips it, and
	 * nothing is placed until the parent has a size.
	 */
	public final void positionFloatingView() {
		if (autoHide) {
			return;
		}
		View view = customToolbar;
		int x = floatingX;
		int y = cellIndex;
		View parent = ((View) view.getParent());
		if (parent != null) {
			int parentWidth = parent.getWidth();
			int parentHeight = parent.getHeight();
			if (parentWidth > 0 && parentHeight > 0) {
				// AT_MOST specs keep the measured toolbar no larger than the parent, so the free
				// space px and py is never negative.
				view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST));
				int childW = view.getMeasuredWidth();
				int childH = view.getMeasuredHeight();
				int px = parentWidth - childW;
				int py = parentHeight - childH;
				if (x < 0) {
					px /= 2;
				} else {
					// Example: parent 1000 wide, child 200 leaves 800 free; floatingX 5000 gives a
					// left margin of 400, and a negative floatingX also gives 400. Parent 1600
					// high, child 100 and cellIndex -1 give 1500 * 3 / 4 = 1125.
					px = x * px / 10000;
				}
				if (y < 0) {
					py = py * 3 / 4;
				} else {
					py = y * py / 10000;
				}
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				// Margins are written and layout requested only when the position changed, which
				// avoids needless layout passes.
				if (px != lp.leftMargin || py != lp.topMargin) {
					lp.leftMargin = px;
					lp.topMargin = py;
					view.requestLayout();
				}
			}
		}
		refreshLayout();
	}

	/**
	 * Shows or hides the tools panel bottomToolbar4; force lets a hide go through while the panel
	 * is pinned.
	 */
	public final void setPanelVisible(boolean visible, boolean force) {
		// Showing is refused unless the tools-panel setting is on and the screen is not animating,
		// read-only or in edit mode.
		if (visible &&
				(!BoardState.instance.showToolsPanel
						|| animating
						|| isReadOnly || editMode)) {
			return;
		}
		if (visible == panelVisible) return;
		if (!visible) {
			// The bottom bar is reset on every hide request, even when a pinned panel then stays
			// visible.
			setBottomBarShown(0, false);
		}
		if (visible || !isPanelPinned || animating || force) {

			// Opening the panel always unpins it and resets the pin icon.
			if (visible && isPanelPinned) {
				isPanelPinned = false;
				pinToggleItem.setImageResource(R.drawable.ic_pin_blk);
			}
			if (visible) {
				// The gradient background is built once, on the first show.
				if (!isPanelBackgroundSet) {
					bottomToolbar4.setBackground(GuildScreen.createGradientDrawable(this));
					isPanelBackgroundSet = true;
				}
				setTopBarShown(false, true);
			}
			if (CardState.animationsEnabled) {
				animateFlip(bottomToolbar4, visible);
			}
			if (visible) {
				bottomToolbar4.setVisibility(View.VISIBLE);
			} else {
				if (CardState.animationsEnabled) {
					// With animations on, visibility is not changed here, so the panel stays on
					// screen while the flip runs and task 22 is posted 100 ms later.
					getUiHandler().postDelayed(new ActionTask(this, 22), 100L);
				} else {
					bottomToolbar4.setVisibility(View.INVISIBLE);
				}
			}
			panelVisible = visible;
			refreshLayout();
		}
	}

	/**
	 * Applies the toolbar-position preference and returns true only when the toolbar axis flipped
	 * between horizontal and vertical.
	 */
	public final boolean updateToolbarOrientation() {
		if (boardView == null) {
			return false;
		}
		int width = gameLayout.getWidth();
		int height = gameLayout.getHeight();
		if (width == 0 || height == 0) {
			return false;
		}
		boolean wasVertical = verticalLayout;
		boolean wasReversed = reversedLayout;
		int toolbarPos;
		if (isLandscape()) {
			toolbarPos = UApp.instance.getIntPref(2, "land_toolbar");
		} else {
			toolbarPos = UApp.instance.getIntPref(0, "port_toolbar");
		}
		// Preference value 1 or 2 means vertical and 1 also means reversed; landscape defaults to
		// 2 and portrait to 0. Animation forces horizontal. Example: landscape with no stored
		// value gives vertical, not reversed.
		boolean vertical = !animating && (toolbarPos == 1 || toolbarPos == 2);
		verticalLayout = vertical;
		reversedLayout = vertical && toolbarPos == 1;
		// Hint-count text size and position are set on every call, not only when the axis changes.
		if (!editMode) {
			hintCountItem.setBarTextSize(0, getResources()
					.getDimension(verticalLayout ? R.dimen.text_hint_count2_sz : R.dimen.text_hint_count_sz));
			float textX = getResources().getDimension(R.dimen.text_hint_count_x);
			float textY = getResources()
					.getDimension(verticalLayout ? R.dimen.text_hint_count2_y : R.dimen.text_hint_count_y);
			hintCountItem.setBarTextPosition(0, (int) textX, (int) textY);
			float textX2 = getResources().getDimension(R.dimen.text_hint_count2_x);
			float textY2 = getResources().getDimension(R.dimen.text_hint_count2_y);
			hintCountItem.setBarTextPosition(1, (int) textX2, (int) textY2);
			updateHintCount();
		}
		boolean orientationChanged;
		// On an axis flip every container swaps width and height and each toolbar switches axis;
		// the panels wrap at 3 items per row when vertical and 8 when horizontal.
		if (verticalLayout != wasVertical) {
			updateOrientation(gameLayout, false, false);
			swapDimensions(gridWrapper);
			updateOrientation(toolsLayout, false, false);
			swapDimensions(toolsLayout);
			updateOrientation(contentLayout, true, false);
			swapDimensions(swipeLayout);
			swapDimensions(progressFrame);
			updateOrientation(progressHolder, true, false);
			swapDimensions(progressBar);
			progressBar.setVertical(verticalLayout);
			swapDimensions(progressBar2);
			progressBar2.setVertical(verticalLayout);
			swapDimensions(colorBarHolder);
			updateOrientation(bottomBar, true, true);
			swapDimensions(findViewById(R.id.tb_frame));
			mainToolbar.setVertical(verticalLayout, false);
			bottomToolbar3.setVertical(verticalLayout, false);
			bottomToolbar.setVertical(verticalLayout, true);
			leftToolbar.setVertical(verticalLayout, true);
			extraToolbar.setVertical(verticalLayout, true);
			bottomToolbar2.setVertical(verticalLayout, true);
			centerToolbar.setVertical(verticalLayout, true);
			// customToolbar turns vertical only when autoHide is on as well.
			customToolbar.setVertical(autoHide && verticalLayout, true);
			Toolbar panel = this.bottomToolbar4;
			panel.rowLength = verticalLayout ? 3 : 8;
			panel.rebuildLayout();
			panel.updateLayoutSize();
			panel.requestLayout();
			Toolbar panel2 = this.bottomToolbar5;
			panel2.rowLength = verticalLayout ? 3 : 8;
			panel2.rebuildLayout();
			panel2.updateLayoutSize();
			panel2.requestLayout();
			VerticalTextView hintView = (VerticalTextView) findViewById(R.id.colorsEdHint);
			boolean hintVertical = verticalLayout;
			boolean hintTopDown = !reversedLayout;
			// requestLayout is called only when the hint's vertical flag actually changes.
			if (hintVertical != hintView.vertical) {
				hintView.requestLayout();
			}
			hintView.vertical = hintVertical;
			hintView.topDown = hintTopDown;
			orientationChanged = true;
		} else {
			orientationChanged = false;
		}
		// contentLayout moves to the start of gameLayout when reversed and to the end otherwise,
		// putting the toolbars on the other side of the board.
		if (reversedLayout != wasReversed) {
			gameLayout.removeView(contentLayout);
			ViewGroup group = gameLayout;
			LinearLayout layout = contentLayout;
			if (reversedLayout) {
				group.addView(layout, 0);
			} else {
				group.addView(layout);
			}
			bottomToolbar3.setRowsReversed(reversedLayout);
			leftToolbar.setRowsReversed(reversedLayout);
			setReversed(toolsLayout, reversedLayout);
			setReversed(bottomToolbar3, reversedLayout);
		}
		// Fresh layout params are built and RelativeLayout rules re-added; the numbers are
		// RelativeLayout verb constants with -1 meaning true.
		if (verticalLayout != wasVertical || reversedLayout != wasReversed) {
			View tbFrame = findViewById(R.id.tb_frame);
			RelativeLayout.LayoutParams holderParams = resetLayoutParams(progressHolder);
			RelativeLayout.LayoutParams colorBarParams = resetLayoutParams(colorBarHolder);
			RelativeLayout.LayoutParams tbFrameParams = resetLayoutParams(tbFrame);
			RelativeLayout.LayoutParams textParams = resetLayoutParams(progressText);
			float density = getResources().getDisplayMetrics().density;
			int pad = getResources().getDimensionPixelSize(R.dimen.tb_pad);
			int holderPad = Math.round(3.0F * density);
			int colorBarMargin = Math.round(density * 2.0F);
			// Horizontal chain: holder at parent top and left of the badge, colour bar below the
			// holder, toolbar frame below the colour bar, text at parent right and top-aligned
			// with the holder. Example: density 2 gives 6 px holder padding and a 4 px colour-bar
			// margin.
			if (!verticalLayout) {
				holderParams.addRule(10, -1);
				holderParams.addRule(0, R.id.progrBadge);
				colorBarParams.addRule(3, R.id.progrHolder);
				tbFrameParams.addRule(3, R.id.colorBarHolder);
				textParams.addRule(11, -1);
				textParams.addRule(6, R.id.progrHolder);
				progressHolder.setPadding(pad, holderPad, pad, 0);
				colorBarParams.setMargins(0, colorBarMargin, 0, 0);
				progressText.setMinWidth(labelMinWidth);
			} else if (!reversedLayout) {
				holderParams.addRule(9, -1);
				holderParams.addRule(2, R.id.progrBadge);
				colorBarParams.addRule(1, R.id.progrHolder);
				tbFrameParams.addRule(1, R.id.colorBarHolder);
				textParams.addRule(12, -1);
				textParams.addRule(5, R.id.progrHolder);
				progressHolder.setPadding(holderPad, pad, 0, pad);
				colorBarParams.setMargins(colorBarMargin, 0, 0, 0);
				progressText.setMinWidth(0);
			} else {
				tbFrameParams.addRule(9, -1);
				colorBarParams.addRule(1, R.id.tb_frame);
				holderParams.addRule(1, R.id.colorBarHolder);
				holderParams.addRule(2, R.id.progrBadge);
				textParams.addRule(12, -1);
				textParams.addRule(7, R.id.progrHolder);
				progressHolder.setPadding(0, pad, holderPad, pad);
				colorBarParams.setMargins(0, 0, colorBarMargin, 0);
				progressText.setMinWidth(0);
			}
			progressHolder.setLayoutParams(holderParams);
			colorBarHolder.setLayoutParams(colorBarParams);
			tbFrame.setLayoutParams(tbFrameParams);
			progressText.setLayoutParams(textParams);
		}
		// onLayoutChanged runs on every call while autoHide is on, even with no orientation
		// change.
		if (verticalLayout != wasVertical || reversedLayout != wasReversed || autoHide) {
			onLayoutChanged();
		}
		refreshToolbarState();
		progressHolder.setVisibility(getToolbarVisibility());
		return orientationChanged;
	}

	/**
	 * Adds one palette button to bottomBar: either the "+" add button or a button for the slot w2,
	 * inserted at index or appended when index is -1.
	 */
	public final void addPaletteButton(PaletteColorSlot w2, boolean isNew, int index) {
		PaletteBtn button = new PaletteBtn(this);
		// Zero width with weight 1 makes all palette buttons share the bar's length equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
		int margin = (int) (density * 1f);
		// The margin is at least 1 px: density 0.75 gives (int) 0.75 = 0, raised to 1.
		margin = Math.max(margin, 1);
		lp.leftMargin = lp.rightMargin = margin;
		button.setLayoutParams(lp);
		if (verticalLayout) {
			swapDimensions(button);
		}
		// The "+" button gets a fixed dark multiply filter; a colour button uses the filter at
		// w2.color in colorFilters.
		button.setPaperColorFilter(isNew ? new PorterDuffColorFilter(0xFF202020, PorterDuff.Mode.MULTIPLY) : colorFilters[w2.color]);
		if (isNew) {
			TextView textView = new TextView(this);
			textView.setText("+");
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, density * 20f);
			textView.setTextColor(0xFFFFFFFF);
			button.setGravity(Gravity.CENTER);
			button.addView(textView);
			button.setTag("+");
			button.setOnClickListener(new ActionClickListener(this, 10, button));
		} else {
			// The slot and its button refer to each other, through w2.button and the view tag.
			w2.button = button;
			button.setTag(w2);
			button.setOnClickListener(new PaletteClickListener(this, w2, 0));
			button.setOnLongClickListener(new ListListener(this, w2, 0));
		}
		ViewGroup group = bottomBar;
		// Inserting at an index also applies the sound setting and selects w2; appending with -1
		// does neither.
		if (index != -1) {
			group.addView(button, index);
			button.setSoundEffectsEnabled(UApp.instance.soundEnabled);
			selectTool(w2, false, false);
		} else {
			group.addView(button);
		}
		// The "+" button is hidden once the grid holds 12 or more colours.
		if (isNew && gameState2.colors.length >= 12) {
			button.setVisibility(View.GONE);
		}
		button.setFocusable(false);
	}

	/**
	 * Returns to prevScreenMode only from screen modes 6, 7 or 8, and returns true when it did so.
	 */
	public final boolean restorePreviousMode() {
		int mode = this.screenMode;
		if (mode != 6 && mode != 8 && mode != 7) {
			return false;
		}
		setScreenMode(prevScreenMode);
		return true;
	}
}
