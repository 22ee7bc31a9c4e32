/*
 * Draws one frame of a SpriteSheet scaled into the padded view area, optionally mirrored
 * horizontally, with extra SpriteFrame layers behind and in front of it. onDraw computes
 * spriteBounds for the main frame. It either fits that frame alone, or fits the union of all
 * frames measured in main-frame pixels (accumulateBounds) and then narrows the result back to the
 * main frame's rectangle. drawFrames then places each extra frame relative to spriteBounds at the
 * same scale. viewBounds and scratchPoint are reused as scratch by several methods, so their
 * contents are valid only within one step.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mimeno.util.Util;

import java.util.ArrayList;

import unnamed.SpriteFrame;
import unnamed.SpriteSheet;

/**
 * Draws a frame of a sprite sheet, optionally with extra frames drawn behind
 * and in front of it.
 */
public class USpriteView extends View {

	public SpriteSheet sprite;

	/** Index of the main frame of {@link #sprite}. */
	public int frameIndex;

	/**
	 * Set at the start of each onDraw, then overwritten by drawFrames with each extra frame's
	 * destination.
	 */
	public final RectF viewBounds = new RectF(); // paddings are accounted
	public final RectF spriteBounds = new RectF();

	public final Paint paint = new Paint();

	/**
	 * Receives frame sizes and offsets from the sheet; every getFrameSize or getFrameOffset call
	 * overwrites it.
	 */
	public final Util.Point scratchPoint = new Util.Point();

	/** Combined area of all frames, which is scaled to fit viewBounds. */
	public final RectF frameBounds = new RectF();

	public int alignX;
	public int alignY;

	public boolean fitFrames;

	/**
	 * Lists of SpriteFrame created lazily by addFrame; null means no frames of that layer. Frames
	 * are drawn in insertion order.
	 */
	public ArrayList backFrames;
	public ArrayList frontFrames;

	public USpriteView (Context context, AttributeSet atts) {
		super (context, atts);
		paint.setFilterBitmap (true);
		paint.setAntiAlias (false);
	}

	/**
	 * Does not invalidate, so the new frame appears on the next redraw.
	 */
	public final void addFrame (boolean frontLayer, SpriteFrame frame) {
		ArrayList collection;

		if (frontLayer) {
			collection = frontFrames;
			if (collection == null) {
				collection = new ArrayList();
				frontFrames = collection;
			}

		} else {
			collection = backFrames;
			if (collection == null) {
				collection = new ArrayList();
				backFrames = collection;
			}
		}

		collection.add (frame);
	}

	/**
	 * Fits the main frame into the view area and draws it between the back and
	 * the front frames. When extra frames take part in fitting, their combined
	 * bounds are fitted instead of the main frame alone.
	 */
	@Override
	public final void onDraw (Canvas canvas) {

		if (sprite != null) {
			viewBounds.left = getPaddingLeft();
			viewBounds.top = getPaddingTop();
			viewBounds.right = getWidth() - getPaddingRight();
			viewBounds.bottom = getHeight() - getPaddingBottom();

			// Mirrors around the horizontal center of the padded area; the matching restore
			// happens after all layers are drawn.
			if (flipX) {
				canvas.save();
				canvas.scale (-1, 1, viewBounds.centerX(), 0);
			}

			// Combined fitting applies only when fitFrames is set and at least one extra frame
			// exists.
			boolean hasOverlays = fitFrames && (backFrames != null && !backFrames.isEmpty() ||
				frontFrames != null && !frontFrames.isEmpty());

			if (hasOverlays) {
				sprite.getFrameSize (frameIndex, scratchPoint);
				final int spriteFrameWidth = scratchPoint.x;
				final int spriteFrameHeight = scratchPoint.y;
				sprite.getFrameOffset (frameIndex, scratchPoint);
				// accumulateBounds reuses scratchPoint, so keep the base offset
				final int baseOffsetX = scratchPoint.x;
				final int baseOffsetY = scratchPoint.y;

				// Starts as the main frame at the origin; overlays can extend it into negative
				// coordinates.
				frameBounds.set (0f, 0f, spriteFrameWidth, spriteFrameHeight);
				if (backFrames != null)
					accumulateBounds (backFrames, spriteFrameWidth,
					 spriteFrameHeight, baseOffsetX, baseOffsetY);

				if (frontFrames != null)
					accumulateBounds (frontFrames, spriteFrameWidth,
					 spriteFrameHeight, baseOffsetX, baseOffsetY);

				SpriteSheet.fitRect (frameBounds.width(), frameBounds.height(),
					 viewBounds, spriteBounds, alignX, alignY);

				// Example: frameBounds (-10,0)-(110,100), width 120, fitted to width 240 gives
				// scale 2; left moves 20 right, and right is left + 100*2, covering only the main
				// frame.
				float scale = spriteBounds.width() / frameBounds.width();
				spriteBounds.left -= frameBounds.left * scale;
				spriteBounds.top -= frameBounds.top * scale;

				spriteBounds.right = spriteBounds.left + spriteFrameWidth * scale;
				spriteBounds.bottom = spriteBounds.top + spriteFrameHeight * scale;

			} else {
				// Without overlays the main frame alone is fitted, using the shared static
				// tmpPoint.
				sprite.getFrameSize (frameIndex, SpriteSheet.tmpPoint);
				SpriteSheet.fitRect (SpriteSheet.tmpPoint.x, SpriteSheet.tmpPoint.y,
					 viewBounds, spriteBounds, alignX, alignY);
			}

			// Back frames, then the main frame, then front frames, so later layers paint over
			// earlier ones.
			if (backFrames != null && !backFrames.isEmpty())
				drawFrames (canvas, backFrames);

			sprite.draw (canvas, frameIndex, spriteBounds, paint);

			if (frontFrames != null && !frontFrames.isEmpty())
				drawFrames (canvas, frontFrames);

			if (flipX)
				canvas.restore();
		}
	}

	/** Extends {@link #frameBounds} by the frames, in units of the main frame. */
	public final void accumulateBounds (final ArrayList frames,
	 final int spriteFrameWidth, final int spriteFrameHeight,
	 final int baseOffsetX, final int baseOffsetY) {
		for (Object o : frames) {
			SpriteFrame frame = (SpriteFrame) o;
			// A scale of 0 is treated as 1.
			final float scale = frame.scale != 0f ? frame.scale : 1f;
			final int frameIndex = frame.spriteFrameIndex;
			sprite.getFrameSize (frameIndex, scratchPoint);
			final int frameWidth = scratchPoint.x;
			final int frameHeight = scratchPoint.y;

			final float x, y;
			if (frame.stickToCenter) {
				sprite.getFrameOffset (frameIndex, scratchPoint);
				// The frame is positioned so its sheet offset lines up with the main frame's
				// offset.
				x = baseOffsetX - scratchPoint.x;
				y = baseOffsetY - scratchPoint.y;
			} else {
				// Otherwise it is centered horizontally and bottom-aligned on the main frame, then
				// moved by offsetX/offsetY. Example: main 100x80, frame 20x10 at scale 1 with no
				// offset gives x=40, y=70.
				x = frame.offsetX - frameWidth * scale * .5f + spriteFrameWidth * .5f;
				y = frame.offsetY - frameHeight * scale + spriteFrameHeight;
			}
			frameBounds.union (x, y, x + frameWidth * scale, y + frameHeight * scale);

		}
	}

	/** Draws the frames relative to {@link #spriteBounds}. */
	public final void drawFrames (Canvas canvas, final ArrayList frames) {
		sprite.getFrameSize (frameIndex, scratchPoint);
		// Screen pixels per main-frame pixel, as set by onDraw.
		final float scale = spriteBounds.width() / scratchPoint.x;

		for (Object o : frames) {
			SpriteFrame frame = (SpriteFrame) o;
			final float baseMod = frame.scale != 0f ? frame.scale : 1f;
			final float rot = frame.rotation;

			final int frameIndex = frame.spriteFrameIndex;
			sprite.getFrameSize (frameIndex, scratchPoint);
			final int frameWidth = scratchPoint.x;
			final int frameHeight = scratchPoint.y;

			if (frame.stickToCenter) {
				// match the frame's offset with the main frame's offset
				sprite.getFrameOffset (this.frameIndex, scratchPoint);
				final int destOffsetX = scratchPoint.x;
				final int destOffsetY = scratchPoint.y;
				sprite.getFrameOffset (frameIndex, scratchPoint);
				final int srcOffsetX = scratchPoint.x;
				final int srcOffsetY = scratchPoint.y;

				// Here baseMod sizes the frame but does not shift it; only the offset difference
				// is scaled.
				viewBounds.left = spriteBounds.left + (destOffsetX - srcOffsetX) * scale;
				viewBounds.top = spriteBounds.top + (destOffsetY - srcOffsetY) * scale;

			} else {
				// placed relative to the bottom center of the main frame
				viewBounds.left = spriteBounds.left + (frame.offsetX - frameWidth * .5f * baseMod) * scale
				 + spriteBounds.width() * .5f;
				viewBounds.top = spriteBounds.top + (frame.offsetY - frameHeight * baseMod) * scale
				 + spriteBounds.height();
			}

			viewBounds.right = viewBounds.left + frameWidth * baseMod * scale;
			viewBounds.bottom = viewBounds.top + frameHeight * baseMod * scale;

			// Rotates in degrees around the frame's own center and restores after drawing, so it
			// does not affect later frames.
			if (rot != 0f) {
				canvas.save();
				canvas.rotate (rot, viewBounds.centerX(), viewBounds.centerY());
			}

			sprite.draw (canvas, frameIndex, viewBounds, paint);

			if (rot != 0f)
				canvas.restore();
		}
	}

	// ----------------------------------------
	// || -------- Accessors -----------------||
	// ----------------------------------------

	public Paint getPaint() { return paint; }

	public SpriteSheet getSprite() { return sprite; }

	public final void setAsset (SpriteSheet sheet, int frameIndex) {
		sprite = sheet;
		this.frameIndex = frameIndex;
		invalidate();
	}

	public boolean flipX;

	/**
	 * Does not invalidate; the change shows on the next redraw.
	 */
	public void setFitFrames (boolean fitFrames) {
		this.fitFrames = fitFrames;
	}

	public void setFlipX (boolean v) {
		this.flipX = v;
		invalidate();
	}

	/**
	 * All layers share this paint, so alpha and the color filter apply to every frame.
	 */
	public void setSpriteAlpha (int alpha) {
		paint.setAlpha (alpha);
		invalidate();
	}

	public void setSpriteColorFilter (ColorFilter cf) {
		paint.setColorFilter (cf);
		invalidate();
	}
}
