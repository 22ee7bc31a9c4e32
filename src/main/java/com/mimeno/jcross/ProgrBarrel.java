/*
 * Draws a bitmap as a vertical fill gauge: the lower part, in proportion to progress, is drawn
 * opaque and the rest above it is drawn translucent at trackAlpha. setResourceAndProgress and
 * setProgr store a clamped progress and invalidate, and onDraw then splits both the bitmap and the
 * padded view area at the same fraction. Unless empty is set, any progress below minFraction, zero
 * included, is shown as minFraction.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import unnamed.CommonUtils;

public class ProgrBarrel extends View {
	
	/** Drawable resource. */
	public int resId;
	
	/** Drawable bitmap. */
	public Bitmap bitmap;
	/**
	 * Smallest fill drawn while empty is false, so a progress of 0 still shows the bottom tenth
	 * opaque.
	 */
	public final float minFraction = 0.1f;
	
	/** Current progress, 0.0 ... 1.0. */
	public float progress;
	
	/** Draws the barrel as empty regardless of the progress. */
	public boolean empty;
	
	/** Alpha of the unfilled part. */
	public int trackAlpha = 40;
	
	// Preallocated for onDraw.
	
	public final Rect srcRect = new Rect();
	public final RectF dstRect = new RectF();
	public final Paint paint;
	
	public ProgrBarrel (Context context, AttributeSet atts) {
		super (context, atts);
		
		paint = new Paint();
		paint.setFilterBitmap (true);
		paint.setAntiAlias (true);
	}
	
	public final void setResourceAndProgress (int resid, float progr) {
		if (resId != resid) {
			resId = resid;
			// The bitmap is fetched only when the id changes; id 0 clears it, and onDraw then
			// draws nothing. The cast throws ClassCastException if the resource is not a
			// BitmapDrawable.
			bitmap = resid == 0 ? null : ((BitmapDrawable) getContext().getResources().
			 getDrawable (resid)).getBitmap();
		}
		progress = CommonUtils.clampFloat (progr, 0f, 1f);
		// Any new progress cancels a previous empty state.
		empty = false;
		invalidate();
		
	}
	
	@Override public final void onDraw (Canvas canvas) {
		if (bitmap == null)
			return;
		
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		
		final int viewWidth = getWidth() - paddingLeft - paddingRight;
		final int viewHeight = getHeight() - paddingTop - paddingBottom;
		
		if (viewWidth <= 0 || viewHeight <= 0)
			return;
		
		final int bitmapWidth = bitmap.getWidth();
		final int bitmapHeight = bitmap.getHeight();
		
		srcRect.left = 0;
		srcRect.right = bitmapWidth;
		
		dstRect.left = paddingLeft;
		dstRect.right = paddingLeft + viewWidth;
		
		// Example: progress 0.05 becomes 0.1, giving the top 90% translucent and the bottom 10%
		// opaque; empty gives 0, so only the translucent pass runs.
		final float minprogr = empty ? 0f : Math.max (minFraction, progress);
		
		// unfilled upper part, drawn translucent
		if (minprogr < 1f) {
			srcRect.top = 0;
			srcRect.bottom = (int) (bitmapHeight * (1f - minprogr));
			// The int cast truncates, so a fill near 1 can give a zero-height source row, which is
			// skipped.
			if (srcRect.bottom > 0) {
				dstRect.top = paddingTop;
				dstRect.bottom = paddingTop + viewHeight * (1f - minprogr);
				paint.setAlpha (trackAlpha);
				canvas.drawBitmap (bitmap, srcRect, dstRect, paint);
				// The paint is shared with the filled pass, which must draw fully opaque.
				paint.setAlpha (255);
			}
		}
		
		// filled lower part
		if (minprogr > 0f) {
			// The source and destination split at the same fraction, so the bitmap is stretched
			// uniformly over viewHeight with no seam between the two passes.
			srcRect.top = (int) (bitmapHeight - (bitmapHeight * minprogr));
			srcRect.bottom = bitmapHeight;
			if (srcRect.bottom > srcRect.top) {
				dstRect.top = paddingTop + viewHeight - viewHeight * minprogr;
				dstRect.bottom = paddingTop + viewHeight;
				canvas.drawBitmap (bitmap, srcRect, dstRect, paint);
			}
		}
	}
	
	public void setProgr (final float progr) {
		progress = CommonUtils.clampFloat (progr, 0f, 1f);
		empty = false;
		invalidate();
	}
}
