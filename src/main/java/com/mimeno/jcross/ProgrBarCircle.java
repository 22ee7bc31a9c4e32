/*
 * Circular progress indicator: onDraw paints a background ring, an optional track and fill, then
 * up to three arcs (tertiary, secondary, primary) that grow symmetrically from the bottom of the
 * ring, with a text label centred inside; with showDoneIcon set it draws a bitmap instead.
 * animateTo starts an animation that onDraw advances by interpolating from the previous to the
 * target value and re-posting itself until the duration passes. setMode picks stroke widths,
 * padding and text sizing, and level decides whether the label follows progress or is set
 * directly.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.lang.reflect.Field;

import unnamed.CommonUtils;
import unnamed.FieldCache;
import unnamed.MathUtil2;
import unnamed.StringUtil;

public class ProgrBarCircle extends View
{
	static private final float WEIGHT_MUL = 0.8f;
	public final RectF arcRect;
	public final Paint arcPaint, textPaint;
	public final float density;
	public float strokeWidth, ringPadding, strokeScale = WEIGHT_MUL, weightFraction, textSize;
	public int targetProgress = 0, previousProgress = 0;
	public int maxProgress = 100, progress = 0, animDuration = 0, mode;
	public long animStartTime;
	public String progressText;
	/**
	 * level below 0 means progressText is rebuilt from progress; any other value means setLvl or
	 * setProgrText set it and updateProgress leaves it alone.
	 */
	public int secondaryProgress = 0, tertiaryProgress = 0, level = -1;
	public int bkColor = 0xFF004800, inkColor = 0xFF00A000, trackColor = 0x00000000, secondaryColor = 0xFF206020, tertiaryColor = 0xFF203020;
	public int doneIconId, circleFillColor;
	public int textColor = 0xFFE0E0E0;
	public Bitmap doneIcon;
	public boolean showProgress, showDoneIcon, isCompact;

	public ProgrBarCircle(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		new Rect();
		arcRect = new RectF();
		arcPaint = new Paint();
		textPaint = new Paint();
		density = context.getResources().getDisplayMetrics().density;

		arcPaint.setAntiAlias(true);
		arcPaint.setFilterBitmap(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.BUTT);

		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);
		textPaint.setFilterBitmap(true);
		textPaint.setTextAlign(Paint.Align.LEFT);

		// Resources and the typeface are read only at runtime; in the layout editor textSize and
		// weightFraction stay 0.
		if(!isInEditMode()) {
			textPaint.setTypeface(UApp.app.getTypeface(context));
			textSize = context.getResources().getDimension(R.dimen.progr_item_text_sz);
			weightFraction = context.getResources().getFraction(R.fraction.progr_bar_weight_k, 1, 1);
		}

		// Must follow the reads above, since setMode derives the stroke from weightFraction and
		// the text size from textSize.
		setMode(1);
	}

	public final void setColors(int inkColor, int bkColor)
	{
		// Unchanged colours skip the redraw.
		if(this.inkColor == inkColor && this.bkColor == bkColor)
			return;
		this.inkColor = inkColor;
		this.bkColor = bkColor;
		invalidate();
	}

	public final void setProgressInstant(int progress, boolean showProgress, boolean showDoneIcon)
	{
		animDuration = 0;
		updateProgress(progress, showProgress, showDoneIcon);
		invalidate();
	}

	public final void animateTo(int progress, int duration)
	{
		showProgress = true;
		showDoneIcon = false;

		previousProgress = this.progress;
		// Clamped one below the maximum, so with maxProgress 100 a request for 100 ends at 99.
		targetProgress = CommonUtils.clampInt(progress, 0, maxProgress - 1);

		final int d = Math.abs(targetProgress - previousProgress);

		// if this progress change is too small or
		// requested duration is too low => do not animate
		if(d < 2 || duration < 50) {
			// A step from 40 to 41, or a 30 ms duration, jumps straight to the value;
			// updateProgress clamps the raw value again.
			setProgressInstant(progress, showProgress, showDoneIcon);
		}
		else {
			animDuration = duration;
			animStartTime = AnimationUtils.currentAnimationTimeMillis();
			invalidate();
		}
	}

	public final void updateProgress(int progress, boolean showProgress, boolean showDoneIcon)
	{
		this.showProgress = showProgress;
		this.showDoneIcon = showDoneIcon;
		this.progress = CommonUtils.clampInt(progress, 0, maxProgress - 1);

		if(level < 0) {
			// Progress 42 gives "42%"; the label is cleared while progress is hidden or the done
			// icon shows.
			progressText = showProgress && !showDoneIcon ? StringUtil.appendToString(this.progress, "%", new StringBuilder()) : null;
		}
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		if(!showProgress && !showDoneIcon)
			return;

		final int pl = getPaddingLeft(), pr = getPaddingRight(), pt = getPaddingTop(), pb = getPaddingBottom();
		final int cw = getWidth() - pl - pr, ch = getHeight() - pt - pb;

		if(cw <= 0 || ch <= 0) return;

		final float d = getContext().getResources().getDisplayMetrics().density;

		if(!showDoneIcon) {
			if(animDuration > 0) {
				long t = AnimationUtils.currentAnimationTimeMillis();
				int elapsed = (int)(t - animStartTime);
				float alpha = CommonUtils.clampFloat(elapsed / (float)animDuration, 0, 1); //returns 0..1
				// From 20 to 80 over 600 ms, 300 ms in gives alpha 0.5 and 50; alpha is clamped,
				// so the last frame lands exactly on the target.
				int interProgr = (int)CommonUtils.lerp(previousProgress, targetProgress, alpha);
				updateProgress(interProgr, showProgress, showDoneIcon);
				if(elapsed < animDuration) {
					Field field = FieldCache.cachedField;
					postInvalidateOnAnimation();
				}
				else {
					// Zero stops further interpolation.
					animDuration = 0;
				}
			}

			final RectF rf = arcRect;
			// Insetting by stroke width plus padding, in dp, keeps the stroke, which is centred on
			// the path, inside the view.
			final float mpadd = strokeWidth + ringPadding;
			rf.left = pl + d * mpadd;
			rf.right = pl + cw - d * mpadd;
			rf.top = pt + d * mpadd;
			rf.bottom = pt + ch - d * mpadd;

			final Paint p = arcPaint;

			if(circleFillColor != 0) {
				p.setColor(circleFillColor);
				p.setStyle(Paint.Style.FILL);
				float r2 = rf.width() * 0.5f;
				// The disc reaches past the arc rectangle by the inset and the left padding, so it
				// lies under the whole stroke.
				canvas.drawCircle(rf.centerX(), rf.centerY(), r2 + d * mpadd + pl, p);
				p.setStyle(Paint.Style.STROKE);
			}

			p.setStrokeWidth(strokeWidth * d);

			if(trackColor != 0) {
				p.setColor(trackColor);
				canvas.drawArc(rf, 0, 360, false, p);
				// With a track, the background ring is drawn narrower so the track shows around
				// it; without one it takes the full width.
				p.setStrokeWidth(strokeWidth * d * strokeScale);
			}

			p.setColor(bkColor);
			canvas.drawArc(rf, 0, 360, false, p);

			p.setStrokeWidth(strokeWidth * d * strokeScale);

			// Each arc is drawn only when it extends past the next one; later arcs paint over
			// earlier ones.
			if(tertiaryProgress > secondaryProgress) {
				// The sweep is the share of 360 degrees, centred on 90, the bottom of the ring: 25
				// of 100 spans 45 to 135 degrees.
				float sweep = tertiaryProgress * 360f / maxProgress, halfSweep = sweep * 0.5f;
				p.setColor(tertiaryColor);
				canvas.drawArc(rf, 90f - halfSweep, sweep, false, p);
			}
			if(secondaryProgress > progress) {
				float sweep = secondaryProgress * 360f / maxProgress, halfSweep = sweep * 0.5f;
				p.setColor(secondaryColor);
				canvas.drawArc(rf, 90f - halfSweep, sweep, false, p);
			}
			p.setColor(inkColor);
			if(progress > 0) {
				float sweep = progress * 360f / maxProgress, halfSweep = sweep * 0.5f;
				canvas.drawArc(rf, 90f - halfSweep, sweep, false, p);
			}

			if(!CommonUtils.isNullOrEmpty(progressText)) {
				final Paint tp = textPaint;
				if(isCompact) {
					final int textLength = progressText.length();
					// Compact labels shrink with length: "42%" has three characters, so 20 dp, or
					// 14 dp in mode 5.
					float ts = textLength <= 1 ? 28f : textLength == 2 ? 24f : textLength == 3 ? 20f : 16f;
					if(mode == 4) ts = ts * 0.9f;
					else if(mode == 5) ts = ts * 0.7f;
					ts = ts * d;
					tp.setTextSize(ts);
				}
				tp.setColor(textColor);
				final float asc = -tp.ascent(), dsc = tp.descent(), th = asc + dsc;
				final float tw = tp.measureText(progressText);
				final float x0 = (cw - tw) * 0.5f + pl;
				// Small per-style horizontal nudges of -0.25 dp or +0.5 dp.
				final float x = isCompact ? x0 - 0.25f * d : x0 + d * 0.5f;
				// MathUtil2.alignOffset places the text within the content height, then it moves
				// down 0.75 dp.
				final float y = d * 0.75f + MathUtil2.alignOffset(ch, th, 0.5f, pt + asc);
				canvas.drawText(progressText, x, y, tp);
			}
		}
		else {
			// Loaded once and cached in doneIcon; doneIconId 0 selects ic_done.
			final Bitmap bitmap = doneIcon != null ? doneIcon :
					(doneIcon = ((BitmapDrawable)getResources().getDrawable(doneIconId != 0 ? doneIconId : R.drawable.ic_done)).getBitmap());

			if(bitmap != null) {
				final RectF rf = arcRect;
				// The icon is inset a fixed 3 dp rather than by the stroke.
				final float mpadd = 3 * d;
				rf.left = pl + mpadd;
				rf.right = pl + cw - mpadd;
				rf.top = pt + mpadd;
				rf.bottom = pt + ch - mpadd;

				final Paint p = arcPaint;

				canvas.drawBitmap(bitmap, null, rf, p);
			}

		}
	}

	public void setColorBk(int val)
	{
		if(bkColor == val) return;

		bkColor = val;
		invalidate();
	}

	public void setColorInk(int val)
	{
		if(inkColor == val) return;

		inkColor = val;
		invalidate();
	}

	public void setDoneIconId(int val)
	{
		doneIconId = val;
		// Clearing the cache makes the next draw load the new icon.
		doneIcon = null;

		invalidate();
	}

	public void setLvl(int val)
	{
		if(level == val) return;

		level = val;
		// A negative value keeps the current label until updateProgress rebuilds it.
		if(val >= 0) {
			progressText = String.valueOf(val);
		}

		invalidate();
	}

	public void setMode(int val)
	{
		mode = val;
		// modes 3..6 size their text by its length
		isCompact = CommonUtils.isAnyOf(val, 3, 4, 5, 6);
		// Stroke per mode: 3 gives 5, 6 gives 7, 4 and 5 give 3.5, 0 gives 2.5 times
		// weightFraction, others 2 times it; mode 1 with fraction 0.5 gives 1, scaled by density
		// when drawn.
		float wm = mode == 3 ? 5f : mode == 6 ? 7f : mode != 4 && mode != 5 ? (mode == 0 ? 2.5f : 2f) * weightFraction : 3.5f;

		strokeWidth = wm;
		ringPadding = mode == 2 ? 2f : 0;
		strokeScale = mode == 6 ? 0.6f : WEIGHT_MUL;
		if(!isCompact)
			textPaint.setTextSize(textSize - (mode == 2 ? 1f : 0) * density);
		invalidate();
	}

	public void setProgr2(int val)
	{
		// Unlike progress, which stops one below, these may reach maxProgress.
		secondaryProgress = CommonUtils.clampInt(val, 0, maxProgress);
		invalidate();
	}

	public void setProgr3(int val)
	{
		tertiaryProgress = CommonUtils.clampInt(val, 0, maxProgress);
		invalidate();
	}

	public void setProgrMax(int val)
	{
		// Values below 1 are ignored, keeping the sweep divisions in onDraw away from zero; no
		// redraw follows.
		if(val < 1) return;

		maxProgress = val;
	}

	public void setProgrText(String s)
	{
		// level 0 marks the label as set directly, so updateProgress will not overwrite it.
		level = 0;
		progressText = s;
		invalidate();
	}

	public void setTextColor(int val)
	{
		// No redraw is requested here.
		textColor = val;
	}
}
