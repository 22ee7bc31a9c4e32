/*
 * Passes each vertical scroll offset to at most one listener after the ScrollView has handled the
 * change.
 */
package com.mimeno.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView
	extends ScrollView
{

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override public final void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// Without a listener, scroll changes are ignored. The setter replaces any earlier
		// listener, and passing null clears it.
		if (scrollListener != null)
			scrollListener.onScrollY(y);
	}

	/**
	 * Only the new vertical offset is passed on. Horizontal and previous offsets are dropped.
	 */
	public interface OnScollChangedListener {
		public void onScrollY(int y);
	}

	public void setOnScrollChangedListener(OnScollChangedListener l){
		scrollListener = l;
	}

	public OnScollChangedListener  scrollListener = null;
}
