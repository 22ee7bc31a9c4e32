/*
 * Draws, only while edit mode is on, a wave line through the middle of the view with a short
 * perpendicular notch at each end. onDraw builds 20 straight segments covering one full sine
 * period across the width, or down the height when vertical is set. It draws each segment, stores
 * them and the two notches in lineCoords, then draws that whole array once more. setEdit and
 * setVertical redraw only when the value actually changes. The lock and fill flags are only stored
 * and read back; drawing ignores them.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

public class WaveBorderView extends View {

	private boolean edit;

	private boolean vertical;

	private Paint strokePaint;

	/**
	 * Segments from the last draw as x1,y1,x2,y2 groups, still readable within the package
	 * afterwards.
	 */
	float[] lineCoords;

	private boolean locked;

	private boolean filled;

	public boolean isFilled() {
		return filled;
	}

	public boolean isLocked() {
		return locked;
	}

	public WaveBorderView lock() {
		this.locked = true;
		return this;
	}

	public WaveBorderView fill() {
		this.filled = true;
		return this;
	}

	public WaveBorderView(Context context) {
		super(context);
		init(context);
	}

	@SuppressWarnings("UnusedParameters")
	private void init(Context context) {
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (!edit)
			return;

		int w = getWidth();
		int h = getHeight();

		if (w <= 0 || h <= 0)
			return;

		if (strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setFilterBitmap(true);
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(getContext().getResources().getColor(R.color.edit_text_color));
		}

		// 20 wave segments plus two notch lines, 4 coordinates each
		if (lineCoords == null)
			lineCoords = new float[88];

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		float strokeWidth = dm.density * 1.2f;
		strokePaint.setStrokeWidth(strokeWidth);

		// Sizes follow screen density: the peak offset is amp times 0.5, so 12 dp from the centre
		// line, and each notch is 16 dp long.
		float amp = dm.density * 24;
		float notchLen = dm.density * 16;

		if (vertical) {

			float dh = h / 20.0f;
			float pLeft = w * 0.5f;

			float left = pLeft;
			float top = 0;

			int i = 0;

			final float halfHeight = 0.5f;
			final float speed = 1.0f;

			for ( ; i < 20 ; i++ ) {
				// Segment i ends at phase (i+1)/20 of a full turn. At i=4 that is a quarter turn,
				// so sin is 1 and the wave reaches its full offset. The last point returns to the
				// centre line.
				float x = (float) Math.sin(((i + 1) / 20.0f) * Math.PI * 2.0f * speed) * amp * halfHeight + pLeft;
				float y = (float) ((i + 1) * dh);
				canvas.drawLine(left, top, x, y, strokePaint);
				lineCoords[i * 4] = left;
				lineCoords[i * 4 + 1] = top;
				lineCoords[i * 4 + 2] = x;
				lineCoords[i * 4 + 3] = y;
				left = x;
				top = y;
			}

			lineCoords[i * 4] = (w - notchLen) * 0.5f;
			lineCoords[i * 4 + 1] = 0;
			lineCoords[i * 4 + 2] = (w + notchLen) * 0.5f;
			lineCoords[i * 4 + 3] = 0;

			// The second notch reuses the first notch's x range, placed on the bottom edge.
			lineCoords[i * 4 + 4] = lineCoords[i * 4];
			lineCoords[i * 4 + 5] = h;
			lineCoords[i * 4 + 6] = lineCoords[i * 4 + 2];
			lineCoords[i * 4 + 7] = h;

		}
		else {

			float dw = w / 20.0f;
			float pTop = h * 0.5f;

			float left = 0;
			float top = pTop;

			int i = 0;

			final float halfWidth = 0.5f;
			final float speed = 1.0f;

			for ( ; i < 20 ; i++ ) {
				float x = (float) ((i + 1) * dw);
				// y is negated so the first half of the wave rises on screen, where y grows
				// downward.
				float y = -(float) Math.sin(((i + 1) / 20.0f) * Math.PI * 2.0f * speed) * amp * halfWidth + pTop;
				canvas.drawLine(left, top, x, y, strokePaint);
				lineCoords[i * 4] = left;
				lineCoords[i * 4 + 1] = top;
				lineCoords[i * 4 + 2] = x;
				lineCoords[i * 4 + 3] = y;
				left = x;
				top = y;
			}

			lineCoords[i * 4] = 0;
			lineCoords[i * 4 + 1] = (h - notchLen) * 0.5f;
			lineCoords[i * 4 + 2] = 0;
			lineCoords[i * 4 + 3] = (h + notchLen) * 0.5f;

			lineCoords[i * 4 + 4] = w;
			lineCoords[i * 4 + 5] = lineCoords[i * 4 + 1];
			lineCoords[i * 4 + 6] = w;
			lineCoords[i * 4 + 7] = lineCoords[i * 4 + 3];

		}

		canvas.drawLines(lineCoords, strokePaint);

	}

	/* package */void setEdit(boolean edit) {
		if (this.edit == edit)
			return;
		this.edit = edit;
		invalidate();
	}

	/* package */void setVertical(boolean vertical) {
		if (this.vertical == vertical)
			return;
		this.vertical = vertical;
		invalidate();
	}

}
