/*
 * Squeezes the text horizontally so it fits 98% of the inner width. This reruns on each size or
 * text change, and the scale never goes below 0.75.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewFit extends TextView {

	public TextViewFit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	public void fitText() {
		int tvWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		if (tvWidth <= 0)
			return;
		
		// The scale is reset before measuring, so an earlier squeeze does not carry over.
		setTextScaleX(1);
		
		Paint paint = getPaint();
		
		Rect r = new Rect();
		String text = getText().toString();
		paint.getTextBounds(text, 0, text.length(), r);
		float textWidth = r.width();
		
		// Example: inner width 200 and text 250 give 196/250 = 0.784. Text 400 gives 0.49, clamped
		// to 0.75.
		if (textWidth > tvWidth * 0.98f) {
			float scale = Math.max(tvWidth * 0.98f / textWidth, 0.75f);
			setTextScaleX(scale);
		}
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		fitText();
	}


	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		
		fitText();
	}
}
