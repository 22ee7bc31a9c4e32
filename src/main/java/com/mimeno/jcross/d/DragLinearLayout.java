/*
 * A LinearLayout that marks a drop position while children are reordered by dragging.
 * setDragInsertInd stores an index counted among drag candidates, which are children that are not
 * GONE and not the excluded view. It animates every child at or after that index 15dp along the
 * orientation to open a gap, then invalidates. dispatchDraw draws a translucent bar in that gap. A
 * negative index closes the gap and hides the bar.
 */
package com.mimeno.jcross.d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DragLinearLayout extends LinearLayout {
	/**
	 * Negative means no drop position is shown.
	 */
	public int insertIndex = -1;
	public final float density;
	public Paint paint;
	public View excluded;
	
	public DragLinearLayout (Context context, AttributeSet atts) {
		super (context, atts);
		
		density = context.getResources().getDisplayMetrics().density;
	}
	
	public final boolean isDragCandidate (View v) {
		return v != excluded && v.getVisibility() != View.GONE;
	}
	
	@Override public final void dispatchDraw (Canvas canvas) {
		super.dispatchDraw (canvas);
		
		if (insertIndex < 0)
			return;
		
		boolean vert = getOrientation() == LinearLayout.VERTICAL;
		
		int pos = -1;
		View prev = null;
		
		for (int i = 0, n = getChildCount(), visible = 0; i < n; ++i) {
			View child = getChildAt (i);
			if (isDragCandidate (child)) {
				if (visible++ == insertIndex) {
					// getTop ignores the 15dp translation, so the bar sits in the middle of the
					// opened gap.
					float s = 15 * density;
					
					pos = (vert ? child.getTop() : child.getLeft()) +
					 (int) (s * .5f);
					break;
				}
				
				prev = child;
			}
		}
		
		// no candidate at the index: mark the end of the last candidate
		if (pos == -1)
			if (prev != null)
				pos = vert ? prev.getBottom() : prev.getRight();
			else
				pos = vert ? getPaddingTop() : getPaddingLeft();
			
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias (true);
			paint.setColor (0x80808080);
		}
		
		float width = 4 * density;
		float inset = 9 * density;
		
		// Clamped so the whole 4dp bar stays inside the view.
		float at = Math.min (Math.max (pos, width * .5f),
		 (vert ? getHeight() : getWidth()) - width * .5f);
		if (vert)
			canvas.drawRect (
			 getPaddingLeft() + inset, at - width * .5f,
			 getWidth() - getPaddingRight() - inset, at + width * .5f,
			 paint);
		else
			canvas.drawRect (at - width * .5f,
			 getPaddingTop() + inset, at + width * .5f,
			 getHeight() - getPaddingBottom() - inset, paint);
	}
	
	public int getDragInsertInd() {
		return insertIndex;
	}
	
	public void setDragExclude (View view) {
		excluded = view;
	}
	
	public void setDragInsertInd (int ind) {
		if (insertIndex != ind) {
			insertIndex = ind;
			
			float margin = ind < 0 ? 0 : 15 * density;
			
			// shift the children from the insert position on to make a gap
			boolean vert = getOrientation() == LinearLayout.VERTICAL;
			for (int i = 0, n = getChildCount(), visible = 0; i < n; ++i) {
				View child = getChildAt (i);
				// Non-candidates are shifted too when they sit past the index, but they are not
				// counted toward it.
				float pos = ind < 0 || visible < ind ? 0f : margin;
				
				if (vert)
					child.animate().translationY (pos).setDuration (120).start();
				else
					child.animate().translationX (pos).setDuration (120).start();
				
				if (isDragCandidate (child))
					++visible;
			}
			
			invalidate();
		}
	}
}
