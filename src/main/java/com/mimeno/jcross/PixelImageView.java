/*
 * Shows a bitmap scaled to fit and centered inside the padding, with pixel filtering off by
 * default so enlarged pixels stay square. While pixelatedBitmap is set, each onDraw copies random
 * pixels from bitmap into it, counts remainingTime down by the frame time and schedules another
 * frame. When the time runs out, the pixelated copy is recycled and the plain bitmap is drawn. An
 * optional ownBackground is painted over the whole view first.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Random;

import unnamed.FieldCache;
import unnamed.Geometry;

public class PixelImageView extends View
{
	public int remainingTime, pixelSize, animDuration;
	public long lastFrameTime;
	public Bitmap bitmap, pixelatedBitmap;
	public final Rect dstRect = new Rect(); //reduce garbage
	public final Paint paint = new Paint();
	public Drawable ownBackground;

	public PixelImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		//keep pixels sharp, without smoothing
		paint.setFilterBitmap(false);
		paint.setAntiAlias(false);
		paint.setDither(false);
	}

	/**
	 * Recycles both bitmaps, so neither may be drawn or read afterwards; the view is invalidated
	 * only when a main bitmap was present.
	 */
	public final void clearBitmaps()
	{
		if(pixelatedBitmap != null) {
			pixelatedBitmap.recycle();
			pixelatedBitmap = null;
		}
		if(bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			invalidate();
		}
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		final int W = getWidth(), H = getHeight();

		if(ownBackground != null) {
			ownBackground.setBounds(0, 0, W, H);
			ownBackground.draw(canvas);
		}

		// A recycled bitmap cannot be drawn, so then only the background shows.
		if(bitmap == null || bitmap.isRecycled()) return;

		final int pl = getPaddingLeft(), pr = getPaddingRight(), pt = getPaddingTop(), pb = getPaddingBottom();
		final int cw = W - pl - pr, ch = H - pt - pb;

		if(cw <= 0 || ch <= 0) return;

		if(pixelatedBitmap != null) {
			final long now = System.currentTimeMillis();
			int dt = (int)(now - lastFrameTime);
			lastFrameTime = now;
			// A stale lastFrameTime, such as on a first frame, therefore advances the animation by
			// at most 100 ms.
			if(dt > 100) dt = 100; //cap the step on slow frames

			remainingTime -= dt;
			if(remainingTime > 0) {
				if(dt > 0) {
					final int width = pixelatedBitmap.getWidth(), height = pixelatedBitmap.getHeight();

					//restore random pixels from the source, more of them as the animation goes on
					final float factor = width * height * dt / animDuration;
					// The multiplier grows from 1 toward 2 as time runs out, so with factor 100 a
					// frame restores about 300 random pixels early and up to 600 late; picks may
					// repeat.
					final int maxUpdate = (int)((1f - remainingTime / (float)animDuration + 1) * factor * 3);

					Random rnd = UApp.app.random;
					for(int c = 0; c < maxUpdate; c++) {
						int x = rnd.nextInt(width), y = rnd.nextInt(height);
						// Each pixel takes the source pixel at its coordinates divided by
						// pixelSize, e.g. pixelSize 4 maps (10, 7) to (2, 1).
						int rx = x / pixelSize, ry = y / pixelSize;
						int color = bitmap.getPixel(rx, ry);
						pixelatedBitmap.setPixel(x, y, color);
					}
				}

				Field field = FieldCache.cachedField;
				postInvalidateOnAnimation();
			}
			else {
				remainingTime = 0;
				if(pixelatedBitmap != null) {
					pixelatedBitmap.recycle();
					pixelatedBitmap = null;
				}
			}
		}

		Bitmap thisBitmap = pixelatedBitmap != null ? pixelatedBitmap : bitmap;
		final float bw = thisBitmap.getWidth();
		final float bh = thisBitmap.getHeight();

		// Content 300x200 and a 100x50 bitmap give th 150, below 200, so the width fills (tw 300);
		// otherwise the height fills and the width follows from it.
		int th = (int)(cw * bh / bw), tw;
		if(th < ch) {
			tw = cw;
		}
		else {
			tw = (int)(ch * bw / bh);
			th = ch;
		}

		dstRect.left   = Geometry.centerStart(cw, tw, 2, pl);
		dstRect.top    = Geometry.centerStart(ch, th, 2, pt);
		// Spare space is split evenly on both sides, offset by the padding.
		dstRect.right  = (cw + tw) / 2 + pl;
		dstRect.bottom = (ch + th) / 2 + pt;

		canvas.drawBitmap(thisBitmap, null, dstRect, paint);
	}

	public void setFilter(boolean filterBitmap)
	{
		paint.setFilterBitmap(filterBitmap);
	}

	public void setHWAccel(boolean hwAccel)
	{
		// false forces a software layer; true leaves the view without one.
		setLayerType(hwAccel ? LAYER_TYPE_NONE : LAYER_TYPE_SOFTWARE, null);
	}

	public void setImageBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		if(pixelatedBitmap != null) {
			pixelatedBitmap.recycle();
			pixelatedBitmap = null;
		}
		invalidate();
	}

	public void setMul(boolean val)
	{
		// Multiply blends the image with what lies beneath; false clears the blend mode.
		setXfermode(val ? new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY) : null);
	}

	public void setOwnBack(Drawable drawable)
	{
		ownBackground = drawable;
	}

	public void setXfermode(Xfermode mode)
	{
		paint.setXfermode(mode);
	}
}
