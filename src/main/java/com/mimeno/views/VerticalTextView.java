/*
 * Paints its text with its own Paint, optionally turned a quarter turn: clockwise when vertical,
 * counter-clockwise when also flipped. onMeasure sizes the view from the text bounds plus padding
 * and swaps width and height when vertical. setOrientation requests layout only when the vertical
 * flag changes, because flipping keeps the size. onDraw does not call the TextView drawing.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {
	
	Paint paint = new Paint();
	Rect textBounds = new Rect();
	
	boolean vertical;
	boolean flipped;

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPaint();
	}
	
	private void initPaint() {
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	public void setOrientation(boolean vertical, boolean flipped) {
		if (vertical != this.vertical) {
			requestLayout();
		}
		this.vertical = vertical;
		this.flipped = flipped;
	}

	@Override
	public void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		
		if (w <= 0 || h <= 0)
			return;
		
		paint.setColor(getCurrentTextColor());
		paint.setTextSize(getTextSize());
		
		if (vertical) {
			canvas.save();
			// Rotation is about the origin, so the translate first moves it to the corner that
			// keeps the text inside the view.
			if (flipped) {
				canvas.translate(0, h);
				canvas.rotate(-90);
			} else {
				canvas.translate(w, 0);
				canvas.rotate(90);
			}
		}
		
		float dy1 = -paint.ascent();
		float dy2 = paint.descent();
		
		CharSequence text = getText();
		int dx = getPaddingLeft();
		
		// Centres the baseline across the text's thickness: ascent + (space - (ascent +
		// descent))/2, where space is the width when rotated. Example: height 40, ascent 30,
		// descent 10 gives 30.
		canvas.drawText(text, 0, text.length(), dx, dy1 + ((vertical ? w : h) - (dy1 + dy2))/2, paint);
		
		if (vertical) {
			canvas.restore();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		String text = getText().toString();
		paint.setTextSize(getTextSize());
		paint.getTextBounds(text, 0, text.length(), textBounds);
		
		textBounds.left -= getPaddingLeft();
		textBounds.right += getPaddingRight();
		textBounds.top -= getPaddingTop();
		textBounds.bottom += getPaddingBottom();
		
		if (vertical) {
			setMeasuredDimension(textBounds.height(), textBounds.width());
		} else {
			setMeasuredDimension(textBounds.width(), textBounds.height());
		}
	}

}
