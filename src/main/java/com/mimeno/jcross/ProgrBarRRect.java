/*
 * Rounded-rectangle progress bar whose values are fractions from 0 to 1. onDraw paints an optional
 * back plate under the padding, the track, square markers for stops not yet passed, a secondary
 * fill and the main fill, growing from the left or, when vertical, from the bottom. While
 * animDuration is positive it interpolates progress from fromProgress to toProgress and keeps
 * requesting frames; setProgr ends that by jumping straight to a value.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.lang.reflect.Field;

import unnamed.CommonUtils;
import unnamed.FieldCache;

public class ProgrBarRRect extends View
{
	public final int trackColor = 0xFF202020, tileColor = 0xFF20B020,
		inkColor = 0xFF206020;
	public int secondaryColor = 0xFF208020;
	public final float cornerRadius = 5f;
	public float progress = 0, secondaryProgress = 0, fromProgress, toProgress;
	public long animStartTime;
	public int animDuration, backColor = 0xFF040404, stopIndex;
	public boolean vertical;
	public float stops[];
	public BitmapShader tileShader;
	public final RectF rect = new RectF();
	public final Paint paint = new Paint();
	public final float density;

	public ProgrBarRRect(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		final int w = getWidth(), h = getHeight();

		if(w <= 0 || h <= 0) return;

		final float cr = cornerRadius * density;

		final int pl = getPaddingLeft(), pr = getPaddingRight(), pt = getPaddingTop(), pb = getPaddingBottom();
		// The back colour shows only when padding leaves room for it, covering the whole view
		// behind the track.
		if(backColor != 0 && (pl > 0 || pr > 0 || pt > 0 || pb > 0)) {
			rect.set(0, 0, w, h);
			paint.setColor(backColor);
			canvas.drawRoundRect(rect, cr, cr, paint);
		}

		final int cw = w - pl - pr, ch = h - pt - pb;
		if(cw <= 0 || ch <= 0) return;

		if(animDuration > 0) {
			long t = AnimationUtils.currentAnimationTimeMillis();
			int elapsed = (int)(t - animStartTime);
			if(elapsed < animDuration) {
				float alpha = CommonUtils.clampFloat(elapsed / (float)animDuration, 0, 1); //returns 0..1
				progress = CommonUtils.lerp(fromProgress, toProgress, alpha);
				Field field = FieldCache.cachedField;
				postInvalidateOnAnimation();
			}
			else {
				// Past the duration, progress snaps to toProgress and the animation stops.
				progress = toProgress;
				animDuration = 0;
			}
		}

		float left = pl, right = pl + cw, top = pt, bottom = pt + ch;
		rect.set(left, top, right, bottom);

		paint.setColor(trackColor);
		canvas.drawRoundRect(rect, cr, cr, paint);

		final float[] stops = this.stops;

		if(stops != null && stopIndex < stops.length) {
			paint.setColor(secondaryColor);

			final float height = rect.height();
			final float halfHeight = height * 0.5f;

			// Stops from stopIndex on become squares with sides equal to the bar height, skipping
			// any already reached by either fill.
			for(int i = stopIndex; i < stops.length; ++i) {
				final float stop = stops[i];
				if(stop <= progress || stop <= secondaryProgress) continue;

				if(stop == 1) { // last stop special case
					// A stop at exactly 1 sits flush against the right end.
					rect.right = right;
					rect.left = right - height;
					canvas.drawRoundRect(rect, cr, cr, paint);
				}
				else {
					// Centred at the stop's share of the width: cw 200, left 10, height 20 and
					// stop 0.5 give a square from 100 to 120.
					float centerX = stop * cw + left;
					rect.left = centerX - halfHeight;
					rect.right = rect.left + height;
					canvas.drawRoundRect(rect, cr, cr, paint);
				}
			}
		}

		if(secondaryProgress > progress) {
			if(vertical) {
				rect.bottom = bottom;
				// Vertical fills grow upward: ch 100 and 0.3 put the top 30 px above the bottom.
				rect.top = bottom - ch * secondaryProgress;
				rect.left = left;
				rect.right = right;
			}
			else {
				// Horizontal fills change only left and right; top and bottom keep the content
				// bounds.
				rect.left = left;
				rect.right = left + cw * secondaryProgress;
			}
			paint.setColor(inkColor);
			canvas.drawRoundRect(rect, cr, cr, paint);
		}

		if(progress > 0) {
			if(vertical) {
				rect.bottom = bottom;
				rect.top = bottom - ch * progress;
				rect.left = left;
				rect.right = right;
			}
			else {
				rect.left = left;
				rect.right = left + cw * progress;
			}
			if(tileShader != null) {
				paint.setShader(tileShader);
			}
			else {
				paint.setColor(tileColor);
			}
			canvas.drawRoundRect(rect, cr, cr, paint);
			// Removing the shader keeps later plain-colour draws untiled.
			if(tileShader != null) paint.setShader(null);
		}
	}

	public void setProgr(float val)
	{
		progress = CommonUtils.clampFloat(val, 0, 1);
		animDuration = 0;
		// Also clears the secondary fill and any running animation.
		secondaryProgress = 0;
		invalidate();
	}

	public void setTileBmp(int resourceId)
	{
		final Resources res = getContext().getResources();
		Bitmap b = BitmapFactory.decodeResource(res, resourceId, null);
		// If decoding fails, the previous shader stays.
		if(b != null)
			tileShader = new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}

	public void setVertical(boolean vertical)
	{
		// No redraw is requested; the change shows on the next draw.
		this.vertical = vertical;
	}
}
