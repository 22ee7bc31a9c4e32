/*
 * Draws a puzzle-map avatar as a bitmap clipped to a rounded rectangle, with an outline on top. A
 * map id and framing flags are packed into mapFlags. setMapId drops the old bitmap and asks
 * findMap for the map, which may queue an async task, while tryLoadMap moves loadState forward for
 * pending maps. A decoded bitmap arrives through applyAvatar and is installed as a shader.
 * updateBounds sets the content rectangle from the view size and padding, updateMatrix places the
 * bitmap inside it, and onDraw fills and strokes that rectangle.
 */
package com.mimeno.jcross;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import unnamed.AttrIds;
import unnamed.DecodedBitmap;
import unnamed.DispatchTask;
import unnamed.DwlCategory;
import unnamed.LibraryPuzzle;
import unnamed.SelectionActions;

/** inexpensive imageview */
public class AvaView extends View
{
	/**
	 * Fills the content rectangle through the avatar shader, with filtering, anti-aliasing and
	 * dither turned off.
	 */
	public final Paint bitmapPaint;
	public final Paint strokePaint;
	public final float strokeWidth;
	/**
	 * Half the smaller side of contentRect, so a square view draws a circle; it is set by
	 * updateBounds.
	 */
	public float cornerRadius;
	public final RectF contentRect = new RectF();
	/**
	 * Built from decodedBitmap in setBitmap. It is null whenever no bitmap is shown, which also
	 * makes updateMatrix return early.
	 */
	public BitmapShader shader;
	public DecodedBitmap decodedBitmap;
	public float padPerc = 0.04f;
	// when set, changing the map id keeps the current bitmap
	public boolean zoomed;

	// low 24 bits: avatar map id; higher bits: framing and zoom flags
	public volatile int mapFlags;
	// 0 idle, 1 pending, 2 early request, 3 downloading, 4 done or unknown map, 5 in view
	public volatile int loadState = 0;

	public AvaView(final Context ctx, final AttributeSet attrs)
	{
		super(ctx, attrs);

		final boolean lite, thick;
		if (attrs != null) {
			// Index 1 of the styled attributes is read as the lite flag and index 0 as the thick
			// flag; both are false when no attributes are given.
			final TypedArray ta = ctx.obtainStyledAttributes(attrs, AttrIds.AVA_VIEW_ATTRS);
			lite = ta.getBoolean(1, false);
			thick = ta.getBoolean(0, false);
			ta.recycle();
		}
		else
			lite = thick = false;

		// Below Android Q the view always draws in a software layer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			setHWAccel(false);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setFilterBitmap(false);
		bitmapPaint.setDither(false);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		// Outline width in pixels: 2.2 or 1.5 density units, for example 3 px for the thin outline
		// at density 2.
		strokeWidth = (thick ? 2.2f : 1.5f) * ctx.getResources().getDisplayMetrics().density;
		strokePaint.setStrokeWidth(strokeWidth);

		setStyleLite(lite);
	}

	public void setHWAccel(boolean set)
	{
		setLayerType(set ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
	}

	/** percent: 0...1: padding amount */
	public void setPadPerc(float percent)
	{
		padPerc = percent;
		// Padding feeds contentRect, so the bounds and matrix are recomputed at once.
		updateBounds();
	}

	/** Requests loading of the avatar map while it is pending. */
	public final void tryLoadMap
	(
		final Activity activity, final SelectionActions avaSelActions,
		final boolean dwlFactor, final ArrayList mapsVisible
	)
	{
		// Only pending (1) and early-request (2) views act; any other state returns without work.
		if (loadState == 1 || loadState == 2) {

			// findMap may itself change loadState and queue a task, in which case it returns null
			// and nothing more happens here.
			final LibraryPuzzle map = findMap(activity);
			if (map == null)
				return;

			if (dwlFactor) { // early request

				// With dwlFactor the map is selected with mode 2, and the view stays in the
				// early-request state.
				avaSelActions.select(map, 2);
				loadState = 2;
				return;
			}

			// maps in view are only marked; others stay pending and trigger a refresh:

			if (mapsVisible.contains(map)) {
				loadState = 5;
				return;
			}

			loadState = 1;

			avaSelActions.refresh();
		}
	}

	/** Sets the map id; on change drops the current bitmap (unless kept) and marks the map as pending. */
	public final void setMapId(final Activity activity, final int mapFlag, final SelectionActions avaSelActions)
	{
		// The packed value is unchanged, so the bitmap and load state are kept.
		if (mapFlags == mapFlag) {
			return;
		}

		mapFlags = mapFlag;

		// The bitmap is recycled before it is dropped, so nothing may draw it afterwards. With
		// zoomed set and a bitmap present, only its placement changes.
		if (!zoomed || decodedBitmap == null)
		{
			bitmapPaint.setShader(null);
			shader = null;
			DecodedBitmap _decodedBitmap = decodedBitmap;
			if (_decodedBitmap != null) {
				final Bitmap bitmap = _decodedBitmap.bitmap;
				if (bitmap != null)
					bitmap.recycle();
				_decodedBitmap.bitmap = null;
			}
			decodedBitmap = null;
			invalidate();
		}
		else // the current bitmap is kept
		{
			// The new flags may change the framing and zoom bits, so the matrix is rebuilt;
			// loadState stays as it was and no load starts.
			updateMatrix();
			invalidate();
			return;
		}

		// findMap sets loadState itself for an unset id (0), an unknown map (4) or a queued load
		// (3); only a ready map reaches the pending state below.
		if (findMap(activity) == null)
			return;

		this.loadState = 1;

		if (avaSelActions != null)
			avaSelActions.refresh();
	}

	/** Sets the map id and shows the view only when a map is set. */
	public final void setMapIdAndVisibility(final Activity activity, final int mapFlag, final SelectionActions avaSelActions, final int noAvatarVisibility)
	{
		setMapId(activity, mapFlag, avaSelActions);

		// Visibility depends only on the low 24-bit id; framing bits alone do not show the view.
		setVisibility((mapFlags & 0xFFFFFF) != 0 ? View.VISIBLE : noAvatarVisibility);
	}

	/** @return the map if it is available; null if none is set, it is unknown or still downloading */
	public final LibraryPuzzle findMap(final Activity activity)
	{
		// Example: mapFlags 0x1000005 gives id 5, and the 0x1000000 framing bit is ignored here.
		final int pid = mapFlags & 0xFFFFFF;

		if (pid == 0) {
			loadState = 0;
			return null;
		}

		final LibraryPuzzle m = (LibraryPuzzle) DwlCategory.current.cellMap.get(pid);

		if (m == null) {
			loadState = 4;
			return null;
		}
		else if (m.isStored())
		{
			loadState = 3;
			// The task gets this view, the id, the map and the activity. State 3 keeps tryLoadMap
			// from acting until the result arrives.
			UApp.instance.getDispatch().async(new DispatchTask(this, pid, m, activity));
			return null;
		}

		return m;
	}

	public static void applyAvatar(final AvaView view, final DecodedBitmap decodedBitmap)
	{
		view.setBitmap(decodedBitmap);
	}

	/**
	 * The new decodedBitmap and its bitmap must be non-null, because the shader is built from
	 * them. The previous bitmap is recycled first.
	 */
	private void setBitmap(final DecodedBitmap decodedBitmap)
	{
		bitmapPaint.setShader(null);
		shader = null;

		final DecodedBitmap _bitmap = this.decodedBitmap;
		if (_bitmap != null) {
			final Bitmap bitmap = _bitmap.bitmap;
			if (bitmap != null)
				bitmap.recycle();
			_bitmap.bitmap = null;
		}

		this.decodedBitmap = decodedBitmap;

		shader = new BitmapShader(this.decodedBitmap.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		bitmapPaint.setShader(shader);

		updateMatrix();
		invalidate();
		loadState = 4;
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateBounds();
	}

	public final void updateBounds()
	{
		final int w = getWidth();
		final float h = getHeight();

		// Padding on every side uses the height plus half the outline width, so the stroke stays
		// inside the view. Example: height 100, padPerc 0.04 and stroke 3 give 4 + 1.5 = 5.5.
		final float padding = padPerc * h + 0.5f * strokeWidth, diam = 1.0f;
		contentRect.set(padding, padding, w - padding, h - padding);
		cornerRadius = Math.min(contentRect.width(), contentRect.height()) * 0.5f * diam;

		updateMatrix();
	}

	public final void updateMatrix()
	{
		// Without a shown bitmap there is nothing to place; setBitmap calls this again once one
		// arrives.
		if (shader == null || decodedBitmap == null)
			return;

		final float left0 = contentRect.left, top0 = contentRect.top;
		final float wd0 = contentRect.width(), hd0 = contentRect.height();

		// Bit 0x10000000 of mapFlags decides zoom here, not the zoomed field.
		final boolean zoomed = (mapFlags & 0x10000000) != 0;

		// zoomed avatars get a wider frame unless both opposite sides are framed
		final float zMuX = zoomed && ((mapFlags & 0x1000000) == 0 || (mapFlags & 0x2000000) == 0)
			&& ((mapFlags & 0x4000000) == 0 || (mapFlags & 0x8000000) == 0) ? 0.14f : 0.10f;
		// Example: in a 100 px rectangle a zoomed avatar framed only at the top trims 14 px, while
		// one framed at both top and bottom trims 10 px per side.
		final float xIncr = wd0 * zMuX, yIncr = hd0 * zMuX;

		float top = top0, wd = wd0, left = left0, hd = hd0;

		// Bit 0x1000000 frames the top: the area moves down and shrinks. 0x2000000 only trims the
		// bottom, and 0x4000000 and 0x8000000 do the same for left and right.
		if ((mapFlags & 0x1000000) != 0) {
			top += yIncr;
			hd -= yIncr;
		}

		if ((mapFlags & 0x2000000) != 0)
			hd -= yIncr;

		if ((mapFlags & 0x4000000) != 0) {
			left += xIncr;
			wd -= xIncr;
		}

		if ((mapFlags & 0x8000000) != 0)
			wd -= xIncr;

		final DecodedBitmap _decodedBitmap = decodedBitmap;
		final Matrix matrix = new Matrix();
		// Fits the bitmap into the remaining area while keeping its aspect ratio, then enlarges it
		// by 1.4 when zoomed. Example: area 100x90, bitmap 50x50, not zoomed: scale is min(2.0,
		// 1.8) = 1.8.
		float scale = Math.min(wd / _decodedBitmap.width, hd / _decodedBitmap.height);
		if (zoomed)
			scale *= 1.4f;
		matrix.setScale(scale, scale);

		// Centres the scaled bitmap; continuing the example with left 10 and top 20 gives offsetX
		// = 10 + (100 - 90) / 2 = 15 and offsetY = 20.
		final float offsetX = left + (wd - scale * _decodedBitmap.width) * 0.5f;
		final float offsetY = top + (hd - scale * _decodedBitmap.height) * 0.5f;

		// The scaled offset of the decoded bitmap is subtracted, so its offset point lands on the
		// centred corner.
		matrix.postTranslate(offsetX - scale * _decodedBitmap.offsetX, offsetY - scale * _decodedBitmap.offsetY);

		shader.setLocalMatrix(matrix);
	}

	@Override
	public final void onDraw(final Canvas canvas)
	{
		// An empty rectangle, before the first layout or when the padding fills the view, draws
		// nothing.
		if (contentRect.isEmpty())
			return;

		final DecodedBitmap _decodedBitmap = decodedBitmap;
		// A recycled bitmap cannot be drawn, so in that case only the outline is shown.
		if (_decodedBitmap != null && !_decodedBitmap.bitmap.isRecycled())
			canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, bitmapPaint);

		// stroke over the avatar:
		if ((mapFlags & 0xFFFFFF) != 0)
			canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, strokePaint);
	}

	public void setStyleLite(final boolean flag)
	{
		// Lite only lowers the outline alpha; the grey stays the same.
		final int color = flag ? 0x40404040 : 0xFF404040;
		strokePaint.setColor(color);
		invalidate();
	}

	/** may be null if no map set */
	public LibraryPuzzle getAvatarMap()
	{
		// Unlike findMap, this changes no load state and queues no task.
		int pid = mapFlags & 0xFFFFFF;
		return (pid == 0) ? null : (LibraryPuzzle) DwlCategory.current.cellMap.get(pid);
	}
}
