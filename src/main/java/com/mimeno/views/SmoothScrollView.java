/*
 * Overlays a draggable scroll thumb on the right edge of a bound AbsListView and keeps thumb and
 * list in step in both directions. bind() makes this view the list's scroll listener and watches
 * the adapter. The thumb is enabled only when the adapter has more than minItems items, and then
 * the list's own scroll bar is turned off. Each scroll records the heights of the visible rows
 * into cumulative offsets and an estimated total height, which place the thumb. Dragging the thumb
 * maps its position back to a pixel offset and selects the matching row. A runnable posted on the
 * handler fades the thumb out two seconds after the last scroll or drag.
 */
package com.mimeno.views;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mimeno.jcross.DimenIds;
import com.mimeno.jcross.ResourceIds;

import java.util.Arrays;

/**
 * Draws <code>AbsListView</code>'s scroll bar thumb.
 * Uses "high precision" scrolling for <code>ListView</code> s. 
 */
public class SmoothScrollView extends RelativeLayout implements AbsListView.OnScrollListener {

	
	private static final int THUMB_RES = ResourceIds.scrollThumb;
	private static final int THUMB_PRESSED_RES = ResourceIds.scrollThumbPressed;
	/**
	 * The empty state set matches any state, so it is added after the pressed entry and acts as
	 * the fallback.
	 */
	private static final int[] PRESSED_STATE = { android.R.attr.state_pressed };
	private static final int[] EMPTY_STATE = { };
	
	/**
	 * Scales the 20dp distance needed to show the thumb and the 6dp dead zone before a drag
	 * starts.
	 */
	private float density;
	/**
	 * Most handlers return early while this is false. It is set only while a list is bound and the
	 * adapter has more than minItems items.
	 */
	private boolean enabled = false;
	
	private Drawable thumb;
	/**
	 * Set when the thumb size changes. The next onScroll with a positive range applies new bounds
	 * and clears it.
	 */
	private boolean boundsDirty;
	private int thumbWidth;
	private int thumbHeight;
	/**
	 * Top of the thumb within this view, from 0 to getHeight() - thumbHeight. Used for drawing,
	 * hit tests and drag math.
	 */
	private int thumbTop;
	private boolean thumbVisible;
	
	private boolean dragging;
	/**
	 * True from a down on the thumb until the finger moves past the dead zone. Until then, moves
	 * are consumed without scrolling.
	 */
	private boolean dragPending;
	private int dragStartTop;
	private float dragStartY;
	
	private AbsListView listView;
	
	private ListAdapter adapter;
	/**
	 * Content offset from the last time the thumb was visible or dragged. The show check measures
	 * distance from it.
	 */
	private int lastOffset;
	/**
	 * Range used by the last drag seek. If it changes, the list is sought again even when the
	 * thumb has not moved.
	 */
	private int lastScrollRange;
	private boolean scrolling;
	/**
	 * For example, 31 items enable the thumb and 30 do not.
	 */
	private int minItems = 30;
	private boolean isGrid;
	
	/**
	 * Set by detach(). It suppresses the distance-based show on the next onScroll and lets that
	 * scroll set a new lastOffset baseline.
	 */
	private boolean resetPending;
	
	// ListView average row height metrics
	private short[] rowHeights;
	/**
	 * rowOffsets[i] is the pixel top of row i, built from rowHeights (divider included). Rows with
	 * no measurement use averageRowHeight. Valid up to lastMeasuredRow.
	 */
	private int [] rowOffsets;
	private int averageRowHeight;
	private int lastMeasuredRow;
	/**
	 * Offset after lastMeasuredRow, plus the remaining rows at the average height.
	 */
	private int estimatedHeight;
	
	private FadeRunnable fade = new FadeRunnable();
	private Handler handler = new Handler();
	
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			onAdapterChanged();
		}
		
		@Override
		public void onInvalidated() {
			onAdapterChanged();
		}		
	};
	
	
	public SmoothScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	
	/**
	 * Cancel clicking on something in the list when user starts to drag
	 * thumb. 
	 */
	private void cancelTouch() {
		if (listView == null)
			return;
		// A synthetic cancel makes the list drop any press or click that began before the thumb
		// took the gesture.
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		listView.onTouchEvent(event);
		event.recycle();
	}

	
	/**
	 * Check preconditions to enable slider
	 */
	private void updateEnabled() {
		boolean enable = adapter != null && adapter.getCount() > minItems;
		
		// Measurements are discarded only when the enabled state flips, not on every adapter
		// change.
		if (enabled == enable)
			return;
		
		reset();
		
		if (listView != null)
			enabled = enable;
		
		if (!enable) {
			dragging = false;
			fade.active = false;
			handler.removeCallbacks(fade);
			hideThumb();
		}
		
		if (listView != null) {
			// The custom thumb replaces the built-in bar, so exactly one of them is active.
			listView.setVerticalScrollBarEnabled(!enable); // disable standard bar
		}
	}
	
	
	/**
	 * Get offset in pixels for an AbsListView
	 * @return Offset in pixels of top edge of first element
	 */
	private int getContentOffset() {
		if (listView == null || !enabled)
			return 0;
		
		if (listView.getCount() <= 0)
			return 0;
		
		if (listView.getChildCount() <= 0)
			return 0;
		
		View child = listView.getChildAt(0);
		
		int pos = listView.getFirstVisiblePosition();
		
		// In list mode, rows past lastMeasuredRow are extrapolated. Example: rowOffsets[10]=500,
		// average 50, first position 14, child top -20 gives 500+4*50+20=720.
		if (!isGrid && rowOffsets != null) {
			// use measured row offsets if there are any
			if (pos > lastMeasuredRow)
				return rowOffsets[lastMeasuredRow] + (pos - lastMeasuredRow) * averageRowHeight - child.getTop();
			else
				return rowOffsets[pos] - child.getTop();
		} else {
			// Grid mode counts whole rows of the first child's height. Example: 3 columns,
			// position 9, height 100, top -30 gives 3*100+30=330.
			int numCols = getGridNumColumns();
			pos = numCols > 1 ? pos / numCols : pos;
			return pos * child.getHeight() - child.getTop();
		}
	}
	

	private int getGridNumColumns() {
		if (listView instanceof GridView) {
			int c = ((GridView) listView).getNumColumns();
			// AUTO_FIT or any count of 0 or less is treated as one column.
			if (c <= 0 || c == GridView.AUTO_FIT)
				c = 1;
			return c;
		} else {
			return 1;
		}
	}
	

	/**
	 * @return Actual scroll range in pixels
	 */
	private int estimateScrollRange(boolean forceEstimate) {
		if (listView == null || !enabled)
			return 0;
		
		if (listView.getCount() <= 0)
			return 0;
		
		if (!isGrid && rowOffsets != null) {
			// Ensure that measurements have been done
			if (estimatedHeight == 0 && forceEstimate)
				computeRowOffsets();
			return estimatedHeight;
		} else {
			if (listView.getChildCount() <= 0)
				return 0;
			View child = listView.getChildAt(0);
			int numCols = getGridNumColumns();
			// The row count is the ceiling of count/columns. For example, 10 items in 3 columns
			// give 9/3+1 = 4 rows.
			return (int)((listView.getCount() - 1) / numCols + 1) * child.getHeight();
		}
	}
	

	private void init(Context context, AttributeSet attrs) {
		density = context.getResources().getDisplayMetrics().density;
		Resources res = context.getResources();
		
		// Pressed is added first because StateListDrawable uses the first entry whose state set
		// matches.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(PRESSED_STATE, res.getDrawable(THUMB_PRESSED_RES));
		drawable.addState(EMPTY_STATE, res.getDrawable(THUMB_RES));
		setThumbDrawable(drawable);
		// Layouts skip drawing by default. This lets draw() paint the thumb over the children.
		setWillNotDraw(false);
	}
	
	
	private void onAdapterChanged() {
		updateEnabled();
	}
	

	private void hideThumb() {
		thumbVisible = false;
		invalidate();
	}
	
	
	/**
	 * Precompute list row offsets for use by height estimation algorithm
	 * for viewport height, which is based on max seen row position and
	 * average row height. This allows scrolling of lists with variable height
	 * rows with precision not achievable with pure average height algorithm.
	 */
	private void computeRowOffsets() {
		if (listView == null || !enabled)
			return;
		
		if (isGrid)
			return;
		
		int count = listView.getCount();
		boolean heights_valid = true;

		// (Re)initialize measured row heights/offsets if changed
		if (rowHeights == null || rowHeights.length != count) {
			rowHeights = new short[count];
			rowOffsets = new int[count];
			heights_valid = false;
			estimatedHeight = 0;
			lastMeasuredRow = 0;
		}
		
		// Detect divider height for correct measurements
		int dividerHeight = 0;
		// The divider is added to each row height so that offsets include the spacing between
		// rows.
		if (listView instanceof ListView)
			dividerHeight = ((ListView)listView).getDividerHeight();
		else if (listView instanceof GridView)
			dividerHeight = ((GridView)listView).getVerticalSpacing();
		
		int prevHighestRow = 0, firstRow = -1;
		
		// Take measurements
		prevHighestRow = lastMeasuredRow;
		int p0 = listView.getFirstVisiblePosition();
		int n = listView.getChildCount();
		
		// Records each visible child's height at its adapter position as a short, bounded by the
		// array length.
		for (int i = 0; i < n && p0 + i < rowHeights.length; ++i) {
			int h = listView.getChildAt(i).getHeight();
			
			// Nothing follows the last item, so its height gets no divider.
			if (p0 + i != rowHeights.length - 1)
				// avoid miscounting last item
				h += dividerHeight;
			
			// Only changed heights count. firstRow is the first changed position, and
			// lastMeasuredRow grows to the highest changed one.
			if (rowHeights[p0 + i] != (short)h) {
				rowHeights[p0 + i] = (short)h;
				
				if (firstRow == -1)
					firstRow = p0 + i;
				
				if (lastMeasuredRow < p0 + i)
					lastMeasuredRow = p0 + i;
			}
		}
		
		// Nothing changed, so the current offsets and estimate stay as they are.
		if (firstRow == -1) {
			// No rows with updated vertical offsets
			return;
		}

		// Recalculate and interpolate average height
		int totalHeight = 0;
		int totalRows = 0;
		
		// The average is taken over nonzero measured heights only. Example: heights 60, 40, 0, 80
		// give 180/3 = 60.
		for (int i = 0; i <= lastMeasuredRow; ++i) {
			if (rowHeights[i] != 0) {
				totalHeight += rowHeights[i];
				++totalRows;
			}
		}
		int oldAverageHeight = averageRowHeight;
		averageRowHeight = totalRows == 0 ? 0 : totalHeight / totalRows;
		
		// Recalculate offsets from the first row that may have changed
		int startRow = 0;
		
		// If the arrays were kept and the average is the same, offsets before min(firstRow,
		// prevHighestRow) are still correct. Otherwise every offset that relied on the old average
		// must be rebuilt from row 0.
		if (heights_valid && averageRowHeight == oldAverageHeight)
			startRow = Math.min(firstRow, prevHighestRow);
		
		int y = rowOffsets[startRow];
		for (int i = startRow; i <= lastMeasuredRow; ++i) {
			rowOffsets[i] = y;
			y += rowHeights[i] != 0 ? rowHeights[i] : averageRowHeight;
		}
		
		// Example: y=600 after row 9, 100 rows, average 60 gives 600 + 90*60 = 6000.
		estimatedHeight = y + (rowOffsets.length - 1 - lastMeasuredRow) * averageRowHeight;
	}

	
	/**
	 * Inverse of getContentOffset. Finds the row and pixel within it for the given offset, then
	 * scrolls with a negative top so the row sits partly above the list's top edge.
	 */
	private void setContentOffset(int offset) {
		if (listView == null || !enabled)
			return;
		
		if (listView.getCount() <= 0) {
			listView.setSelection(0);
			return;
		}
		
		int posPixelY = 0;
		int posRowsY = 0;
		int selectedRow = 0;

		if (!isGrid && rowOffsets != null) {
			posRowsY = rowOffsets[lastMeasuredRow];
			
			// Past the measured rows, the position is extrapolated. Example: posRowsY 500, average
			// 50, lastMeasuredRow 10, offset 720 gives row 14, pixel 20.
			if (offset >= posRowsY) {
				if (averageRowHeight != 0) {
					// Estimate position by average row height
					selectedRow = (offset - posRowsY) / averageRowHeight + lastMeasuredRow;
					posPixelY = offset - posRowsY - (selectedRow - lastMeasuredRow) * averageRowHeight;
				} else {
					posPixelY = 0;
				}
			} else {
				// Position is within measured rows
				selectedRow = Arrays.binarySearch(rowOffsets, 0, lastMeasuredRow + 1, offset);
				
				if (selectedRow < 0) {
					selectedRow = -selectedRow - 1;
					if (selectedRow < rowOffsets.length) {
						if (selectedRow > 0) {
							selectedRow--;
							posPixelY = offset - rowOffsets[selectedRow];
						} else
							posPixelY = 0;
					} else {
						selectedRow = rowOffsets.length - 1;
						posPixelY = 0;
					}
				} else {
					if (selectedRow >= rowOffsets.length)
						selectedRow = rowOffsets.length - 1;
					posPixelY = 0;
				}
			}
		} else {
			if (listView.getChildCount() <= 0)
				return;
			
			int h = listView.getChildAt(0).getHeight();
			if (h == 0)
				return;
			
			// Example: height 100, offset 330, 3 columns gives row 3, pixel 30, first item 9.
			selectedRow = offset / h;
			posPixelY = offset - h * selectedRow;
			
			int numCols = getGridNumColumns();
			selectedRow *= numCols;
		}
		
		if (listView instanceof CorrectGridView) {
			((CorrectGridView) listView).setSelectionFromTopFixed(selectedRow, -posPixelY);
		} else {
			listView.setSelectionFromTop(selectedRow, -posPixelY);
		}
	}
	
	
	private void setThumbDrawable(Drawable drawable) {
		thumb = drawable;
        thumbWidth = (int) getContext().getResources().getDimension(DimenIds.scrollThumbWidth);
        thumbHeight = (int) getContext().getResources().getDimension(DimenIds.scrollThumbHeight);
        // Bounds depend on the view width. They are applied later, in onScroll, onSizeChanged or
        // at the start of a drag.
        boundsDirty = true;
	}

	
	@Override
    public void draw(Canvas canvas) {
    	// The thumb is drawn after the children so it overlays the list.
    	super.draw(canvas);
    	
    	if (!thumbVisible)
    		return;
    	
    	int scrollBarWidth = getWidth();
    	
    	// -1 means no fade is running. Fade alpha below 127 is doubled, so the thumb keeps its
    	// alpha for the first half of the fade and then drops from about 252 to 0.
    	int alpha = -1;
    	if (fade.active) {
    		alpha = fade.alpha();
    		if (alpha < 127) {
    			thumb.setAlpha(alpha * 2);
    		}
    	}

    	if (dragging) {
    		thumb.setState(PRESSED_STATE);
    	} else {
    		thumb.setState(EMPTY_STATE);
    		// When the fade reaches 0, it ends and the thumb is hidden.
    		if (alpha == 0) {
    			fade.active = false;
    			hideThumb();
    			return;
    		}
    		// Invalidating the thumb area makes draw run again, which drives the next fade frame.
    		invalidate(scrollBarWidth - thumbWidth, thumbTop, scrollBarWidth, thumbTop + thumbHeight);
    	}
    	
    	// Thumb bounds start at y=0, so the canvas is shifted by thumbTop and then shifted back.
    	canvas.translate(0, thumbTop);
    	thumb.draw(canvas);
    	canvas.translate(0, -thumbTop);
	}
	

	/**
	 * Reset estimation algorithm.
	 */
	public void reset() {
		// With the arrays cleared, the next computeRowOffsets reallocates them and measures from
		// scratch.
		rowHeights = null;
		rowOffsets = null;
		lastMeasuredRow = 0;
		averageRowHeight = 0;
		estimatedHeight = 0;
	}
	
	
	/**
	 * Reset measurements, stop fading and hide the thumb.
	 */
	public void detach() {
		reset();
		resetPending = true;
		fade.active = false;
		handler.removeCallbacks(fade);
		hideThumb();
	}

	
	/**
	 * Bind slider to an adapter and scroll bar thumb to a list view.
	 * @param listView or its successor
	 * @param adapter current adapter for the given list
	 */
	public void bind(AbsListView listView, BaseAdapter adapter) {
		// Switching lists moves the scroll listener and recomputes isGrid from the new list's
		// type.
		if (this.listView != listView) {
			if (this.listView != null)
				this.listView.setOnScrollListener(null);
			this.listView = listView;
			isGrid = listView instanceof GridView;
			if (this.listView != null)
				this.listView.setOnScrollListener(this);
		}
		
		if (this.adapter != adapter) {
			if (this.adapter != null)
				this.adapter.unregisterDataSetObserver(observer);
			this.adapter = adapter;
			if (this.adapter != null)
				this.adapter.registerDataSetObserver(observer);
		}
		
		// Runs only when both a list and an adapter are bound, so enabling is rechecked against
		// the new pair.
		if (this.listView != null && this.adapter != null) {
			onAdapterChanged();
		}
	}
	

	/**
	 * Intercepts touch events that are precursors to scrollbar dragging, so
	 * that the underlying view never receives them.
	 */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	if (!enabled)
    		return false;
    	
    	// Only a down inside the visible thumb rectangle is taken. The list then never sees it,
    	// and the rest of the gesture goes to onTouchEvent.
    	return thumbVisible && event.getAction() == MotionEvent.ACTION_DOWN
    			&& event.getX() > getWidth() - thumbWidth
				&& event.getY() >= thumbTop && event.getY() <= thumbTop + thumbHeight;
	}
    

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (listView == null || !enabled)
			return;
		
		if (scrolling == true) {
			invalidate();
			scrolling = false;
		}
		
		// Compute approximate row offsets
		computeRowOffsets();
		
		// Reposition slider thumb
		if (!dragging) {
			int offset = getContentOffset();
			int range = estimateScrollRange(false);
			int ev = listView.getHeight();  // Visible view height
			int sv = getHeight() - thumbHeight;  // Thumb slide area height
			
			// thumbTop = offset * slide / (range - list height). Example: offset 1000, range 6000,
			// list 1000, slide 900 gives 1000.5*900/5000 = 180.
			if (range - ev > 0 && sv > 0) {
				// Correctly round floating point value
				thumbTop = (int)((double)(offset + 0.5) * sv / (range - ev));
				
				// Ensure thumb bounds are correct
				if (boundsDirty) {
					int scrollBarWidth = getWidth();
					thumb.setBounds(scrollBarWidth - thumbWidth, 0, scrollBarWidth, thumbHeight);
					boundsDirty = false;
				}
			}
			
			// Show slider
	    	if (((Math.abs(offset - lastOffset) > 20 * density && !resetPending) || fade.active)
	    			&& (!thumbVisible || fade.active)) {
	    		thumbVisible = true;
		    	thumb.setAlpha(255);
	    		invalidate();
	    	}

	    	// While hidden, the baseline stays where it was, so small scrolls add up toward the
	    	// 20dp threshold.
	    	if (thumbVisible || resetPending)
	    		lastOffset = offset;
		}
		
    	// Every scroll cancels the fade and, unless a drag is in progress, restarts the two-second
    	// hide timer.
    	resetPending = false;
    	handler.removeCallbacks(fade);
		fade.active = false;
		if (!dragging)
			handler.postDelayed(fade, 2000);
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_IDLE)
			scrolling = true;
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (thumb != null) {
			thumb.setBounds(w - thumbWidth, 0, w, thumbHeight);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listView == null || !enabled)
			return super.onTouchEvent(event);

		// A down on the thumb starts a drag in the pressed state at full alpha.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (event.getX() > getWidth() - thumbWidth
				&& event.getY() >= thumbTop && event.getY() <= thumbTop + thumbHeight) {
				
				dragging = true;
				dragPending = true;
				fade.active = false;
				thumb.setAlpha(255);
				
				int w = getWidth();
				thumb.setBounds(w - thumbWidth, 0, w, thumbHeight);
				dragStartTop = thumbTop;
				dragStartY = event.getY();
				
				cancelTouch();
				
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (dragging) {
				float y = event.getY();
				
				if (dragPending) {
					// Once the finger leaves the dead zone, dragStartY moves to the current y so
					// the thumb does not jump by the threshold.
					int dragThreshold = (int)(6 * density);
					if (y < dragStartY - dragThreshold || y > dragStartY + dragThreshold) {
						dragPending = false;
						dragStartY = y;
					} else {
						return true;
					}
				}
				
				int h = getHeight() - thumbHeight;
				if (h > 0) {
					int prevThumbTop = thumbTop;
					
					// The thumb follows the finger's delta from the drag start, clamped to 0..h.
					thumbTop = dragStartTop + (int)(y - dragStartY);
					if (thumbTop < 0)
						thumbTop = 0;
					if (thumbTop > h)
						thumbTop = h;	
					
					int r = estimateScrollRange(true) - listView.getHeight();
					if (r > 0) {
						if (thumbTop != prevThumbTop || lastScrollRange != r) {
							lastScrollRange = r;
							// Example: thumbTop 180, r 5000, h 900 gives offset 1000. lastOffset
							// keeps the show-check baseline current.
							int off = (int)((double) thumbTop * r / h);
							setContentOffset(off);
							lastOffset = off;
						}
					}
				}
				
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (dragging) {
				// Ending the drag redraws the thumb unpressed and starts the hide timer.
				dragging = false;
				invalidate();
				handler.removeCallbacks(fade);
				handler.postDelayed(fade, 2000);
				return true;
			}
		}

		return super.onTouchEvent(event);
	}
	
	
	/**
	 * Defines scroll bar thumb opacity changes 
	 */
	private class FadeRunnable implements Runnable {
		long startTime, duration;
		boolean active;
		
		/**
		 * Linear fall from 255 to 0 over duration. Example: 100ms into 200 gives 255 - 127 = 128.
		 */
		int alpha() {
			if (!active)
				return 255;
			
			long t = SystemClock.uptimeMillis();
			return t > startTime + duration ? 0 : (int)(255 - 255 * (t - startTime) / duration);
		}
		
		void start() {
			duration = 200;		
			startTime = SystemClock.uptimeMillis();
			active = true;
		}
		
		@Override
		public void run() {
			// The first run starts the fade. Later frames are driven by invalidation from draw.
			if (!active) {
				start();
				invalidate();
			}

			if (alpha() > 0) {
				int w = getWidth();
				invalidate(w - thumbWidth, thumbTop, w, thumbTop + thumbHeight);
			} else {
				active = false;
				hideThumb();
			}
		}
	}

}
