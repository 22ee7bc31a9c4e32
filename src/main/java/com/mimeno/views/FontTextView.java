/*
 * Draws the view's text as a glyph outline, centred inside the padded area, in place of the usual
 * TextView text layout, and measures itself from the text's tight pixel bounds. One Paint is
 * shared by setTypeface, onMeasure and onDraw. Every draw and measure copies the current text size
 * into that Paint, and each draw also copies the text colour. The paint and minHeight fields have
 * no initializers, so values that the superclass constructor sets through the overridden setters
 * are kept.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView
	extends TextView
{
	public FontTextView(Context ctx) {
		this(ctx, null);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Paint paint = this.paint;
		if (paint == null) // setTypeface() may already have created it during super()
			this.paint = paint = new Paint();
		// Left alignment puts the outline's origin at x=0, but onDraw re-centres the outline from
		// its computed bounds anyway.
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	@Override public final void onDraw(Canvas canvas)
	{
		final RectF bounds = textRect;
		final Path path = textPath;
		final int paddingLeft   = getPaddingLeft();
		final int paddingRight  = getPaddingRight();
		final int paddingTop    = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		int width  = getWidth();
		int height = getHeight();
		width -= paddingLeft + paddingRight;
		height -= paddingTop + paddingBottom;
		// If padding leaves no drawable area, nothing is drawn.
		if (width <= 0 || height <= 0)
			return;

		final Paint paint = this.paint;
		// The separate Paint does not follow TextView's own state, so colour and size are copied
		// in on every draw.
		paint.setColor(getCurrentTextColor());
		paint.setTextSize(getTextSize());
		final String text = getText().toString();

		try {
			
		// The outline is built with its baseline at y=0, so bounds.top is usually negative.
		paint.getTextPath(text,0,text.length(), 0,0, path);

		path.close();
		path.computeBounds(bounds, true);

		// center the glyph outline inside the padded area
		final float dx = 0.5f*(width  - (bounds.right - bounds.left));
		final float dy = 0.5f*(height - (bounds.bottom - bounds.top));
		// Subtracting bounds.left moves the outline's left edge onto the padding edge, and dx then
		// centres it. For example, with width 100, an outline 60 wide, bounds.left 2 and
		// paddingLeft 10, transx is 28 and the left edge lands at 30.
		final float transx = (paddingLeft - bounds.left) + dx;
		final float transy = (paddingTop  - bounds.top ) + dy;

		// save and restore keep the translation local to this path.
		canvas.save();
		canvas.translate(transx, transy);
		canvas.drawPath(path, paint);
		canvas.restore();
		path.reset();
		
		}
		catch (Exception e)
		{
		}
	}

	@Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int wMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		int popNumWidth = MeasureSpec.getSize(widthMeasureSpec);
		int popNumHeight = MeasureSpec.getSize(heightMeasureSpec);

		final String text = getText().toString();
		final Paint paint = this.paint;
		paint.setTextSize(getTextSize());
		// With tight glyph bounds, text 40x12 with padding 4 on every side and minHeight 30
		// measures as 48x30.
		paint.getTextBounds(text, 0,text.length(), textBounds);
		popNumWidth  = textBounds.width()+getPaddingLeft()+getPaddingRight();
		popNumHeight = textBounds.height()+getPaddingTop()+getPaddingBottom();
		popNumHeight = Math.max(popNumHeight,minHeight);
		// An EXACTLY spec keeps its given size, and any other mode takes the text-derived size.
		setMeasuredDimension(wMeasureMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : popNumWidth
							,hMeasureMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)  : popNumHeight);
	}

	@Override public final void setTextSize(int unit, float size) {
		super.setTextSize(unit,size);
		// Layout and drawing read the text size, so both are redone.
		requestLayout(); invalidate();
	}

	@Override public void setTypeface(Typeface tf)
	{
		Paint paint = this.paint;
		if (paint == null)
			this.paint = paint = new Paint();
		// The typeface goes to the drawing Paint as well as to TextView.
		paint.setTypeface(tf);
		super.setTypeface(tf);
		requestLayout(); invalidate();
	}

	@Override public void setMinHeight(int nPix) {
		// onMeasure does not use TextView's measuring, so the minimum height is kept here for it
		// to read.
		minHeight = nPix;
		super.setMinHeight(nPix);
	}

	/**
	 * These three objects are reused by onMeasure and onDraw to avoid allocating on every pass.
	 */
	public Rect       textBounds = new Rect();
	public RectF      textRect   = new RectF();
	public Path       textPath   = new Path();
	public Paint      paint;
	public int        minHeight;
}
