/*
 * A strip of toolbar cells that holds a logical list of item views, lays them out either in one
 * line or wrapped into rows, and lets items be dragged between toolbars. Item views are placed in
 * one of two ways. In single-line mode they are direct children. In row mode they sit in child
 * LinearLayouts, each holding at most maxElements counted cells. The elements list and the row
 * children must always be changed together, through addElement, removeElement, relayoutRows and
 * clearElements. setMaxElements must run on an empty toolbar before row mode is used, because it
 * creates the rows list. Touches can drag the whole toolbar inside its parent, and dispatchDraw
 * paints the drop position set by setDragInsert.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AttrIds;
import unnamed.CommonUtils;
import unnamed.Check;
import unnamed.DeferredTask;
import unnamed.ErrorLog;
import unnamed.ExtraToolbarItem;
import unnamed.MathUtil2;
import unnamed.MultiRoleAdapter;
import unnamed.ToolbarBackground;

public class Toolbar extends LinearLayout {
	/** The tint of a toolbar that a dragged item may be dropped on (ToolbarDragListener), made once. */
	public static android.graphics.PorterDuffColorFilter highlightFilter;
	/** This toolbar is tinted as a drop target now. */
	public boolean highlightEnabled;

	public Paint dragPaint;
	/**
	 * -1 means no drop marker is drawn; dispatchDraw returns early on any negative value.
	 */
	public int dragInsertIndex = -1;
	public int dragRow;
	public int dragColumn;
	public int itemWidth;
	public int itemHeight;
	/**
	 * Cell length last applied by resizeItems; a change in it is what makes resizeItems rewrite
	 * item sizes.
	 */
	public int lastCellSize = 0;
	public boolean vertical;
	public final boolean compact;
	public boolean pressed;
	public boolean showDropMarker = true;
	/**
	 * Counted cells per row in row mode; rows themselves only exist after setMaxElements.
	 */
	public int maxElements = 0;
	/**
	 * 1 means single-line mode, and any other value means row mode (see isRowMode).
	 */
	public int orientationMode = 1;
	/**
	 * 0 disables the drop limit checked in canAcceptItem.
	 */
	public int maxDropElements = 0;
	public boolean lite;
	/**
	 * Kept so setVerticalMode can reapply the minimum size with axes swapped.
	 */
	public int minCols = 0;
	public int minRows = 0;
	public int homeId;
	public boolean strictHome;
	public boolean homeLocked;
	public float dragThreshold;
	public float touchDownX;
	public float touchDownY;
	public float startLeftMargin;
	public float startTopMargin;
	/**
	 * Width cap applied in onMeasure; 0 leaves the measured width unchanged.
	 */
	public int maxWidth;
	public boolean dragActive;
	public MultiRoleAdapter dragController;
	/**
	 * Logical order of all items across every row; row children must mirror this order.
	 */
	public final ArrayList<View> elements = new ArrayList<>();
	/**
	 * Null until setMaxElements switches to row mode; the list order is logical even when
	 * rowsReversed puts rows in reverse on screen.
	 */
	public ArrayList<LinearLayout> rows;
	public static PorterDuffColorFilter colorFilter;
	public boolean trash;
	public boolean clones;
	public boolean itemHeightFixed;
	public int rowGravity;
	public boolean autoFitItems;
	public boolean reversedGravity;
	public boolean rowsReversed;
	public ToolbarItem draggedItem;
	public boolean editable;
	public boolean deferRelayout;
	public boolean dropEnabled;
	public boolean dropTarget;
	/** Kept out of the game screen's toolbar rebuilds (GA.rebuildToolbars): its items stay as they are. */
	public boolean hidden;
	public final float density;

	/**
	 * Finds the toolbar owning an item. It checks the direct parent (single-line mode) and the
	 * parent's parent (row mode, where the parent is a row). The Toolbar test must come before the
	 * LinearLayout test because a Toolbar is itself a LinearLayout.
	 */
	public static Toolbar findToolbar(View item) {
		ViewParent parent = item.getParent();
		if( !(parent instanceof ViewGroup) )
			return null;
		ViewGroup parentGroup = (ViewGroup)parent;
		if( parentGroup instanceof Toolbar ) {
			return (Toolbar)parentGroup;
		} else if( parentGroup instanceof LinearLayout ) {
			// if parent of toolbar item is row container's linear layout
			parent = parentGroup.getParent();
			if( !(parent instanceof ViewGroup) )
				return null;
			parentGroup = (ViewGroup)parent;
			if( parentGroup instanceof Toolbar ) {
				return (Toolbar)parentGroup;
			}
		}
		return null;
	}

	private int getItemHeight() {
		// A height set through setItemHeight wins; otherwise row-mode cells are square, using
		// itemWidth on both axes.
		if( itemHeightFixed )
			return itemHeight;
		return isRowMode() ? itemWidth : itemHeight;
	}

	private int getPaddingHor() {
		return this.getPaddingLeft() + this.getPaddingRight();
	}

	private int getPaddingVer() {
		return this.getPaddingTop() + this.getPaddingBottom();
	}

	public int getDragInsertInd()
	{
		return dragInsertIndex;
	}

	public final boolean hasSpecialElement() {
		for( View view: elements ) {
			if( view instanceof ExtraToolbarItem )
				return true;
		}
		return false;
	}

	/**
	 * Inserts a view at logical index ind, or appends when ind is -1. A view already listed or
	 * already attached elsewhere is logged and ignored.
	 */
	public final void addElement(int ind, View view, boolean resize) {
		if( elements.contains(view) ) {
			ErrorLog.logView(view, "element already exist: ");
			return;
		}
		if( view.getParent() != null ) {
			ErrorLog.logView(view, "element has parent: ");
			return;
		}
		int ec = elements.size();
		if( ind == -1 )
			ind = ec;
		if( this.isRowMode() ) {
			// Special items and reversed gravity change how cells are spread, so the rows are
			// rebuilt from scratch instead of shifted; this path skips resizeItems even when
			// resize is true.
			if( reversedGravity || hasSpecialElement() ) {
				// just add the element and relayout all rows
				elements.add(ind, view);
				if( !deferRelayout )
					relayoutRows();
				return;
			}
			// Cascading insert: with maxElements 3, rows of 3 and 2 items, and ind 1, the view
			// goes into row 0 at 1. Row 0's pushed-out last child then moves to row 1 at 0, where
			// it fits.
			LinearLayout row;
			View moved = view; // element pushed out to the next row
			int pos = ind;
			int eli = 0, ri = 0, rs;
			for( ; ri < rows.size(); ++ri ) {
				row = (LinearLayout)rows.get(ri);
				rs = row.getChildCount();
				// Inserting exactly at a full row's end falls through, so the view starts the next
				// row at position 0.
				if( pos == eli + rs ) {
					if( rs < maxElements ) {
						addToRow(row, moved, pos - eli);
						break;
					}
				} else if( pos < eli + rs ) {
					addToRow(row, moved, pos - eli);
					if( rs < maxElements )
						break;
					// the row is overfilled, its last element goes to the start of the next row
					moved = row.getChildAt(rs);
					row.removeViewAt(rs);
					pos = eli + rs;
				}
				eli += rs;
			}
			// No existing row had room (or there were no rows yet), so a new row is created for
			// the leftover view.
			if( ri == rows.size() ) {
				row = addRow();
				addToRow(row, moved, 0);
			}
		} else {
			addToRow(this, view, ind);
		}
		// elements is updated only after the view is placed so the row walk above sees the old
		// layout.
		elements.add(ind, view);
		if( resize )
			resizeItems(true, false);
	}

	public final void addToRow(LinearLayout row, View view, int ind) {
		int w, h;
		int ih = getItemHeight();
		LayoutParams lp;
		// Special items get zero length along the row with weight, so they stretch into the
		// leftover space; a fixedInFirstRow item in the first row gets weight 0 instead.
		if( view instanceof ExtraToolbarItem ) {
			if( vertical ) { w = ih; h = 0; } else { w = 0; h = ih; }
			// no stretching for such elements in the first row
			float weight = ((ExtraToolbarItem)view).fixedInFirstRow
					&& isRowMode() && rows != null && !rows.isEmpty() && row == rows.get(0) ? 0f : 1f;
			lp = new LayoutParams(w, h, weight);
		} else if( view instanceof TextView ) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		} else if( vertical ) {
			lp = new LayoutParams(ih, itemWidth);
		} else {
			lp = new LayoutParams(itemWidth, ih);
		}
		row.addView(view, ind, lp);
	}

	/**
	 * Rows wrap their content and do not clip, so children can draw outside their bounds. With
	 * rowsReversed a new row is placed first on screen, while the rows list still appends it.
	 */
	public final LinearLayout addRow() {
		LayoutParams rowLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout row = new LinearLayout(this.getContext());
		row.setClipChildren(false);
		row.setClipToPadding(false);
		row.setOrientation(vertical ? VERTICAL : HORIZONTAL);
		row.setGravity(rowGravity);
		addView(row, rowsReversed ? 0 : -1, rowLp);
		rows.add(row);
		return row;
	}

	/**
	 * Reapplies the current cell size to ToolbarItem children only, swapping width and height in
	 * vertical mode; other views keep their parameters.
	 */
	public final void updateItemSizes()
	{
		int ih = getItemHeight();
		for( View view: elements ) {
			if( view instanceof ToolbarItem ) {
				LayoutParams lp = (LayoutParams)view.getLayoutParams();
				if( vertical ) {
					lp.width = ih;
					lp.height = itemWidth;
				} else {
					lp.width = itemWidth;
					lp.height = ih;
				}
				view.requestLayout();
			}
		}
		requestLayout();
	}

	/**
	 * Decides whether a dragged item may drop here. Clones may only go to clone or trash toolbars.
	 * Originals are refused when they cannot be cloned or already have a clone, when the trash is
	 * given a non-droppable item, when they are the last item of a locked home toolbar, when the
	 * drop limit is reached by an item from elsewhere, or when a home-bound item targets another
	 * home.
	 */
	public final boolean canAcceptItem(ToolbarItem item) {
		if( item == null ) {
			return false;
		}
		if( item.origItem != null ) { // a clone is accepted only by clones or trash toolbars
			if( !clones && !trash ) {
				return false;
			}
		} else {
			if( clones ) {
				// && binds tighter than ||, so an existing clone refuses the drop even when desc
				// is null.
				if( item.desc != null && item.desc.cloneForbidden || item.getClone() != null ) {
					return false; // item can't be cloned or its clone already exists
				}
			}
			if( trash ) { // for trash can accept only droppable items
				if( item.desc == null || !item.desc.droppable ) {
					return false;
				}
			}
			Toolbar parentToolbar = item.getParentToolbar();
			if( parentToolbar != null ) {
				if( parentToolbar.homeLocked && parentToolbar.getElementsCount() <= 1 ) {
					return false; // the last element can't leave a locked home toolbar
				}
			}
			if( maxDropElements > 0 && elements.size() >= maxDropElements ) {
				if( parentToolbar != this ) { // do not count moving inside the toolbar
					return false;
				}
			}
			if( strictHome || item.desc != null && item.desc.homeOnly ) { // item cannot be moved to foreign toolbar
				if( item.getHomeId() != homeId && !clones ) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Matches by getUserInd, not by view id; returns the first match or null.
	 */
	public final ToolbarItem findItemById(int id) {
		for( View view: elements ) {
			if( view instanceof ToolbarItem ) {
				ToolbarItem item = (ToolbarItem)view;
				if( item.getUserInd() == id ) {
					return item;
				}
			}
		}
		return null;
	}

	// fits the item cells into the toolbar length, returns true if the item sizes were updated
	public final boolean resizeItems(boolean force, boolean updateNormalized) {
		// Without updateNormalized the call does nothing unless auto-fit is enabled; the view must
		// also have been laid out with a nonzero size.
		if( !updateNormalized && !autoFitItems )
			return false;
		int width = getWidth();
		if( width == 0 || this.getHeight() == 0 )
			return false;
		if( vertical )
			width = this.getHeight();
		int ih = getItemHeight();
		// Only counted cells are used; in row mode just the first row, since every full row holds
		// the same number of cells.
		int ec = 0; // elements count in row
		int ef = vertical ? this.getPaddingVer() : this.getPaddingHor(); // elements frame

		if( isRowMode() ) {
			if( !rows.isEmpty() ) {
				LinearLayout firstRow = (LinearLayout)rows.get(0);
				int rowCount = firstRow.getChildCount();
				for( int i = 0; i < rowCount; ++i ) {
					if( !(firstRow.getChildAt(i) instanceof ExtraToolbarItem) )
						++ec;
				}
			}
		} else {
			for( View view: elements ) {
				if( !(view instanceof ExtraToolbarItem) )
					++ec;
			}
		}
		// Example: length 300, padding 20, itemWidth 60 and 5 cells gives ew 320, above 300, so
		// each cell shrinks to (300 - 20) / 5 = 56.
		int ecell = itemWidth; // elements cell max width
		int ew = ec * itemWidth + ef;
		if( ew > width )
			ecell = (width - ef) / ec;
		boolean wasChanged = lastCellSize != ecell || force;
		if( wasChanged ) {
			for( View view: elements ) {
				if( !(view instanceof ExtraToolbarItem) ) {
					LayoutParams lp = (LayoutParams)view.getLayoutParams();
					if( view instanceof TextView ) {
						lp.height = LayoutParams.WRAP_CONTENT;
						lp.width = LayoutParams.WRAP_CONTENT;
					} else if( vertical ) {
						lp.width = ih;
						lp.height = ecell;
					} else {
						lp.width = ecell;
						lp.height = ih;
					}
					view.requestLayout();
				}
			}
			lastCellSize = ecell;
		}
		// Weighted (special) items are measured at exact zero so the next layout pass recomputes
		// their stretched share.
		if( ew >= width ) { // force remeasure to proper values
			int measMode = MeasureSpec.EXACTLY;
			for( View view: elements ) {
				LayoutParams lp = (LayoutParams)view.getLayoutParams();
				if( lp.weight > 0 ) {
					view.measure(MeasureSpec.makeMeasureSpec(0, measMode), MeasureSpec.makeMeasureSpec(0, measMode));
				}
			}
		}
		return wasChanged;
	}

	/**
	 * Empties every row and refills them in elements order; extra rows stay attached but empty.
	 * Special items take no cell while one is present.
	 */
	public final void relayoutRows() {
		if( !isRowMode() )
			return;
		LinearLayout row = null;
		for( LinearLayout r: rows) {
			r.removeAllViews();
		}
		int rowIt = 0;
		int rit = 0; // row limit set by a special element
		// special elements take no cell of the row
		boolean guild = isRowMode() && hasSpecialElement();
		// cells taken in row; with reversed gravity the first row starts with free cells
		int ec = reversedGravity && elements.size() != 0
				? ((elements.size() - 1) / maxElements + 1) * maxElements - elements.size() : 0;
		int i = 0;
		while( i < elements.size() ) {
			View view = (View)elements.get(i);
			if( row == null ) {
				if( rowIt >= rows.size() )
					addRow();
				row = (LinearLayout)rows.get(rowIt);
			}
			// A right-aligned special item limits its row so the items after it end up filling
			// whole rows. With 5 items after it and maxElements 3, rit is 2 and the row closes
			// once 2 cells are counted. Otherwise, if the rest cannot fit beside the cells already
			// used, it starts the next row.
			if( guild && view instanceof ExtraToolbarItem && ((ExtraToolbarItem)view).rightAligned && rit == 0 ) {
				int rest = elements.size() - i - 1;
				if( rest > maxElements && rest % maxElements > 0 ) {
					rit = rest % maxElements;  // offset to further row limit
				} else if( ec > 0 && (maxElements - ec) < rest ) {
					// move to next row, the current element is processed again there
					++rowIt;
					ec = 0;
					row = null;
					continue;
				}
			}
			addToRow(row, view, -1);
			++i;
			if( guild && view instanceof ExtraToolbarItem )
				continue;
			++ec;
			// A row closes when it is full or when the limit set by a special item is reached.
			if( ec >= maxElements || rit > 0 && ec >= rit ) {
				++rowIt;
				ec = 0;
				rit = 0;
				row = null;
			}
		}
	}

	// updates the max row elements param to fit in specified width
	public final void fitElementsPerRow(int fullWidth) {
		// Example: fullWidth 400, padding 20, itemWidth 60 gives 380 / 60 = 6 cells per row. When
		// not even one cell fits, maxElements stays unchanged.
		if( isRowMode() && (fullWidth -= this.vertical ? this.getPaddingVer() : this.getPaddingHor()) / itemWidth > 0 ) {
			maxElements = fullWidth / itemWidth;
			relayoutRows();
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// With a drag controller, every event is consumed so ACTION_MOVE and ACTION_UP keep
		// arriving here.
		if( dragController == null )
			return super.onTouchEvent(event);
		handleDragTouch(event);
		return true;
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if( dragController == null )
			return false;
		// Children keep getting taps until the drag starts; from then on this toolbar takes the
		// gesture.
		return handleDragTouch(event);
	}

	public final boolean handleDragTouch(MotionEvent event) {
		if( dragController == null )
			return false;

		// Raw screen coordinates stay stable while the toolbar itself moves under the finger.
		float x = event.getRawX();
		float y = event.getRawY();
		switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				dragActive = false;
				touchDownX = x;  // save the touch position
				touchDownY = y;
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
				// Start margins are the base the finger offset is added to during the drag.
				startLeftMargin = lp.leftMargin;  // read the view's current position
				startTopMargin = lp.topMargin;
				break;
			case MotionEvent.ACTION_MOVE:
				// The drag starts only once the finger leaves a square of side 2 * dragThreshold
				// around the press point. The press point is then reset, so the toolbar does not
				// jump by the threshold distance.
				if( !dragActive && (x < touchDownX - dragThreshold || x > touchDownX + dragThreshold
						|| y < touchDownY - dragThreshold || y > touchDownY + dragThreshold) ) {
					touchDownX = x;
					touchDownY = y;
					dragActive = true;
					((GA) dragController.object).hideOverlays(true);
				}

				if( dragActive ) {
					View parent = (View)getParent();
					if( parent != null ) {
						int horLimit = parent.getWidth();
						int verLimit = parent.getHeight();
						// The limits become the largest margins that keep the toolbar inside its
						// parent; when the toolbar is larger than the parent the limit is negative
						// and the clamps below pin the margin to 0.
						if( horLimit > 0 && verLimit > 0 ) {
							horLimit -= getWidth();
							verLimit -= getHeight();
							int l = (int)(startLeftMargin + x - touchDownX);
							int t = (int)(startTopMargin + y - touchDownY);
							if( l > horLimit ) l = horLimit;
							if( l < 0 ) l = 0;
							if( t > verLimit ) t = verLimit;
							if( t < 0 ) t = 0;
							lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
							if( l != lp.leftMargin || t != lp.topMargin ) {
								lp.leftMargin = l;
								lp.topMargin = t;
								requestLayout();
								// Margins are normalized to 0..10000 of the free range, e.g. left
								// 150 with limit 600 gives 2500, and handed to the controller's
								// object; a non-positive limit yields 0.
								l = horLimit > 0 ? l * 10000 / horLimit : 0;
								t = verLimit > 0 ? t * 10000 / verLimit : 0;
								GA activity = (GA) dragController.object;
								activity.floatingX = l;
								activity.cellIndex = t;
								activity.dismissPending = true;
								activity.refreshLayout();
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pressed = dragActive = false;
				break;
		}
		return dragActive;
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only when item sizes actually changed is a deferred task posted; it runs after the
		// current layout work on the UI thread.
		if( resizeItems(false, false) )
			this.post(new DeferredTask(2, this));
	}

	@Override
	public final void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// Drawn after the children so the drop marker sits on top of them.
		if( !showDropMarker || dragInsertIndex < 0 )
			return;
		int xy = 0;
		int ar = 0;
		int svu = 0;
		int count;
		boolean isRowMode = isRowMode();
		if( isRowMode ) {
			// A drop row past the last row marks the start padding of the toolbar.
			if( dragRow >= rows.size() ) {
				xy = vertical ? getPaddingTop() : getPaddingLeft();
			} else {
				LinearLayout row = (LinearLayout)rows.get(dragRow);
				count = row.getChildCount();
				svu = 0;
				if( count != 0 ) {
					// Column inside the row marks that child's leading edge; past the end it marks
					// the last child's trailing edge; coordinates are offset by the row's own
					// position.
					if( dragColumn < count ) {
						svu = vertical ? row.getChildAt(dragColumn).getTop() : row.getChildAt(dragColumn).getLeft();
					} else {
						svu = vertical ? row.getChildAt(count - 1).getBottom() : row.getChildAt(count - 1).getRight();
					}
				}
				xy = vertical ? row.getTop() : row.getLeft();
				xy += svu;
			}
			// Index of the row on screen, flipped when rows are reversed, used to offset the
			// marker across the rows.
			ar = dragRow;
			if( rowsReversed )
				ar = rows.size() - 1 - ar;
		} else {
			count = elements.size();
			if( count == 0 ) {
				xy = vertical ? getPaddingTop() : getPaddingLeft();
			} else if( dragInsertIndex < count ) {
				View elem = (View)elements.get(dragInsertIndex);
				xy = vertical ? elem.getTop() : elem.getLeft();
			} else {
				View elem = (View)elements.get(count - 1);
				xy = vertical ? elem.getBottom() : elem.getRight();
			}
		}

		if( dragPaint == null ) {
			dragPaint = new Paint();
			dragPaint.setFilterBitmap(true);
			dragPaint.setAntiAlias(true);
			dragPaint.setColor(0xa0000000);
		}
		// The marker is a bar 4 dp thick centred on xy. Across the row it spans the cell minus
		// that thickness, or the full toolbar thickness when the item height is fixed.
		int cell = itemHeightFixed ? itemHeight : Math.min(itemWidth, itemHeight);
		float offset = (itemHeightFixed ? vertical ? this.getPaddingLeft() : this.getPaddingTop()
				: getResources().getDimension(R.dimen.tb_pad)) + ar * cell;
		float w = 4 * density;
		float hb = cell;
		float sz = hb - w; // marker length across the row
		if( itemHeightFixed )
			hb = vertical ? this.getWidth() : this.getHeight();
		if( vertical ) {
			float acs = MathUtil2.diffScaleAdd(hb, sz, 0.5f, offset);
			canvas.drawRect(acs, xy - w / 2, (hb + sz) * 0.5f + offset, xy + w / 2, dragPaint);
		} else {
			float acs = MathUtil2.diffScaleAdd(hb, sz, 0.5f, offset);
			canvas.drawRect(xy - w / 2, acs, xy + w / 2, (hb + sz) * 0.5f + offset, dragPaint);
		}
	}

	@Override
	public final boolean isPressed()
	{
		return pressed;
	}

//----------------------------------------------------------------------------------------------------------------------
	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read by index from the styled set: 2 is a background resource, 1 a
		// background type string, 15 the compact flag.
		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.ATTRS_GROUP_G);
		int bkIco = a.getResourceId(2, 0);
		String bktp = a.getString(1);
		if( !CommonUtils.isNullOrEmpty(bktp) ) {
			// For "lite" without a resource a static background is set; any other type sets bkIco
			// to -1 so the default background below is skipped.
			if( CommonUtils.equalsOrBothEmpty(bktp, "lite") ) {
				lite = true;
				if( bkIco == 0 ) {
					bkIco = R.drawable.guild_static_bk;
					this.setBackgroundResource(R.drawable.guild_static_bk);
				}
			} else
				bkIco = -1; // other background types get no default background
		}
		compact = a.getBoolean(15, false);
		a.recycle();

		// The default background is added only when neither a resource nor a type was given.
		boolean addBk = bkIco == 0;

		density = context.getResources().getDisplayMetrics().density;
		itemWidth = (int)context.getResources().getDimension(R.dimen.tb_ico_sz);
		itemHeight = (int)context.getResources().getDimension(
				R.dimen.tb_ico_h_ext);
		if( !compact ) {
			this.setOrientation(LinearLayout.HORIZONTAL);
			int padding = (int)(context.getResources().getDimension(R.dimen.tb_pad));
			this.setPadding(padding, 0, padding, 0);
		}
		this.setClipChildren(false);
		this.setClipToPadding(false);
		this.setClickable(true);
		if( addBk )
			this.setBackground(new ToolbarBackground(context, false));

		this.setFocusable(false);
	}

	public void setDragTreshold(float dragTreshold)
	{
		this.dragThreshold = dragTreshold;
	}

	public final void setHomeOptions(int homeId, boolean strictHome, boolean locked) {
		this.homeId = homeId;
		this.strictHome = strictHome;
		this.homeLocked = locked;
	}

	/**
	 * Stores the requested minimum in cells and converts it to pixels, swapping axes in vertical
	 * mode. Example: 4 columns, cell 60, padding 20 gives a minimum width of 260; zero gives no
	 * minimum.
	 */
	public final void setMinCells(int cols, int rows) {
		this.minCols = cols;
		this.minRows = rows;

		int cell = this.itemWidth;
		if( this.vertical ) {
			int k = rows;
			rows = cols;
			cols = k;
		}
		int sum = 0;
		if( cols > 0 )
			sum = cell * cols + this.getPaddingHor();
		this.setMinimumWidth(sum);
		sum = 0;
		if( rows > 0 )
			sum = cell * rows + this.getPaddingVer();
		this.setMinimumHeight(sum);
	}

	public final void updateMinSize() {
		// Caps width at maxElements cells plus horizontal padding plus 2 pixels, enforced in
		// onMeasure.
		maxWidth = maxElements * itemWidth + getPaddingHor() + 2;
	}

	public final void setMaxElements(int els, int mode, boolean updateMin) {
		// Switching to row mode replaces the rows list, which would orphan existing items, so a
		// non-empty toolbar is refused.
		if( !this.elements.isEmpty() ) {
			Check.fail("setMaxElements must be called for empty toolbar");
			return;
		}
		this.maxElements = els;
		this.orientationMode = mode;
		if( isRowMode() ) {
			rows = new ArrayList<>();
			// Rows are stacked across the line direction, so the toolbar's own orientation is the
			// opposite of the rows'.
			this.setOrientation(this.vertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			int padding = (int)(getResources().getDimension(R.dimen.tb_pad));
			this.setPadding(padding, padding, padding, padding);
		}
		if( updateMin ) {
			updateMinSize();
		}
	}

	public final boolean isRowMode() {
		return orientationMode != 1;
	}

	/**
	 * Turns the whole toolbar through 90 degrees: own size (when relayout is set), padding,
	 * minimum size, gravity, orientation and every item's size, margins and padding.
	 */
	public final void setVerticalMode(boolean set, boolean relayout) {
		if( vertical == set )
			return;
		vertical = set;
		if( relayout ) {
			swapLayoutDimensions(this, false);
		}
		// Left and top paddings trade places, as do right and bottom.
		this.setPadding(this.getPaddingTop(), this.getPaddingLeft(), this.getPaddingBottom(), this.getPaddingRight());
		if( minCols > 0 || minRows > 0 )
			this.setMinCells(minCols, minRows);
		// Moves the vertical gravity bits into the horizontal slot and back, e.g. TOP (0x30)
		// becomes LEFT (3) and LEFT becomes TOP; the overridden setGravity then refreshes
		// rowGravity.
		int g = (this.rowGravity & 0x70) >>> 4 | (this.rowGravity & 7) << 4;
		this.setGravity(g);
		// Row mode stacks rows vertically when horizontal and horizontally when vertical;
		// single-line mode simply follows the vertical flag.
		this.setOrientation(isRowMode() ^ vertical ? VERTICAL : HORIZONTAL);
		if( isRowMode() ) {
			for( LinearLayout l: rows ) {
				l.setOrientation(set ? VERTICAL : HORIZONTAL);
			}
		}
		for( View view: elements ) {
			swapLayoutDimensions(view, true);
		}
		for( int i = 0, n = elements.size(); i < n; ++i ) {
			View view = (View)elements.get(i);
			if( view instanceof ExtraToolbarItem ) {
				((ExtraToolbarItem)view).setVertical(set);
			}
		}
		this.invalidate();
	}

	public final void setDragInsert(int aInd, int aRow, int aColumn)
	{
		// Invalidates only on a real change, so repeated calls during a drag do not force redraws.
		if( dragInsertIndex == aInd && dragRow == aRow && dragColumn == aColumn ) {
			return;
		}
		dragInsertIndex = aInd;
		dragRow = aRow;
		dragColumn = aColumn;
		this.invalidate();
	}

	public int getHomeId() {
		return homeId;
	}

	public int getElementsCount() {
		return elements.size();
	}

	/**
	 * Returns the live list; callers must not change it without updating the rows as well.
	 */
	public ArrayList<View> getElementsIter() {
		return elements;
	}

	public ToolbarItem getFirstItem() {
		for( View view: elements ) {
			if( view instanceof ToolbarItem ) {
				return (ToolbarItem)view;
			}
		}
		return null;
	}

	public final void clearElements(boolean forClones) {
		// In a clone toolbar, each clone and its original are unlinked both ways before the clones
		// are dropped.
		if( forClones && clones ) {
			for( View view: elements ) {
				if( view instanceof ToolbarItem ) {
					ToolbarItem item = (ToolbarItem)view;
					if( item.origItem != null ) {
						item.origItem.cloneItem = null;
						item.origItem = null;
					}
				}
			}
		}
		elements.clear();
		// In row mode the rows stay attached and are only emptied.
		if( isRowMode() ) {
			for( LinearLayout row: rows ) {
				row.removeAllViews();
			}
		} else {
			this.removeAllViews();
		}
	}

	public final void removeElement(View aView, boolean updateSize) {
		if( !elements.contains(aView) ) {
			ErrorLog.logView(aView, "removeElement: element not found: ");
			return;
		}
		// Like addElement, special items or reversed gravity trigger a full relayout instead of
		// shifting.
		if( isRowMode() ) {
			if( reversedGravity || hasSpecialElement() ) {
				elements.remove(aView);
				relayoutRows();
				return;
			}
			LinearLayout row;
			int ri = 0;
			LinearLayout nextRow;
			ArrayList<LinearLayout> rows = this.rows;
			for( int c = rows.size(); ri < c; ++ri ) {
				row = (LinearLayout)rows.get(ri);
				int eInd = row.indexOfChild(aView);
				if( eInd >= 0 ) {
					row.removeViewAt(eInd);
					elements.remove(aView);
					int rc = ri;
					View view;
					// shift the first elements of the following rows back
					while( rc < c - 1 ) {
						nextRow = (LinearLayout)rows.get(++rc);
						if( nextRow.getChildCount() == 0 )
							break;
						view = nextRow.getChildAt(0);
						nextRow.removeViewAt(0);
						row.addView(view);
						row = nextRow;
					}
					if( updateSize )
						resizeItems(true, false);
					return;
				}
			}
		} else {
			int eInd = this.indexOfChild(aView);
			if( eInd >= 0 ) {
				this.removeViewAt(eInd);
				elements.remove(aView);
				if( updateSize )
					resizeItems(true, false);
				return;
			}
		}
		// The view was listed in elements but not found in any row or among this toolbar's
		// children.
		ErrorLog.logView(aView, "removeElement: view not found: ");
	}

//----------------------------------------------------------------------------------------------------------------------
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the size is lowered to maxWidth; the parent's measure mode is kept.
		if( maxWidth > 0 && View.MeasureSpec.getSize(widthMeasureSpec) > maxWidth )
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.getMode(widthMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setItemWidth(int w)
	{
		this.itemWidth = w;
	}

	public void setItemHeight(int h)
	{
		this.itemHeight = h;
		// The fixed flag is never cleared afterwards, so this height applies from then on to every
		// cell and the drop marker.
		itemHeightFixed = true;
	}

	public void setEdit(boolean edit) {
		for( View view: elements ) {
			if( view instanceof ExtraToolbarItem )
				((ExtraToolbarItem)view).setEdit(edit);
		}
	}

	@Override
	public void setGravity(int gravity) {
		super.setGravity(gravity);
		// Missing horizontal or vertical gravity defaults to START and TOP, and the completed
		// value is given to every row.
		if( (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0 ) // add desired gravity if it not specified
			gravity |= Gravity.START;
		if( (gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0 )
			gravity |= Gravity.TOP;
		this.rowGravity = gravity;
		if( rows != null && isRowMode() ) {
			for( LinearLayout row: rows ) {
				row.setGravity(rowGravity);
			}
		}
	}

	public void setAutoFitItems(boolean enable) {
		autoFitItems = enable;
	}

	public void setRowsReversed(boolean reversed) {
		if( rowsReversed == reversed )
			return;
		rowsReversed = reversed;
		if( isRowMode() ) {
			// Rows are re-added in list order, each at index 0 when reversed, which puts them on
			// screen in reverse.
			this.removeAllViews();
			for( LinearLayout l: rows ) {
				addView(l, reversed ? 0 : -1);
			}
		}
	}

	public void setReversedGravity(boolean reversed) {
		// Takes effect at the next relayoutRows, which also runs on every add and remove while it
		// is set.
		reversedGravity = reversed;
	}

	public void setMaxDropElements(int max) {
		maxDropElements = max;
	}

	public void setClones(boolean clones) {
		this.clones = clones;
	}

	public void setTrash(boolean trash) {
		this.trash = trash;
	}

	/**
	 * Swaps a view's width and height, its left/top and right/bottom margins and, when asked, its
	 * paddings, then requests layout.
	 */
	public static void swapLayoutDimensions(View view, boolean padding) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		int k = lp.width;
		lp.width = lp.height;
		lp.height = k;

		if( lp instanceof ViewGroup.MarginLayoutParams ) {
			MarginLayoutParams mlp = (MarginLayoutParams)lp;
			k = mlp.leftMargin;
			mlp.leftMargin = mlp.topMargin;
			mlp.topMargin = k;
			k = mlp.rightMargin;
			mlp.rightMargin = mlp.bottomMargin;
			mlp.bottomMargin = k;
		}

		view.requestLayout();
		if( padding ) { // swap paddings
			int pt = view.getPaddingTop();
			int pb = view.getPaddingBottom();
			view.setPadding(pt, view.getPaddingLeft(), pb, view.getPaddingRight());
		}
	}

}
