/*
 * Draws a background in three horizontal slices (left, middle and right drawables) in which an
 * 18dp middle piece sits at a chosen distance from the left or right border. attachBackground
 * works out that distance from the horizontal center of an anchor view, measured inside a
 * scrolling container and less the separator's own margin, then installs a new instance as the
 * separator's background. draw splits the current bounds around that point every time it runs.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class SeparatorDrawable extends Drawable
{
	public SeparatorDrawable(Context ctx, int centralXFromBorder, boolean rightAligned)
	{
		leftDrawable = ctx.getResources().getDrawable(ResourceIds.hintBgLeft);
		rightDrawable = ctx.getResources().getDrawable(ResourceIds.hintBgRight);
		middleDrawable = ctx.getResources().getDrawable(ResourceIds.hintBgMiddle);

		density = ctx.getResources().getDisplayMetrics().density;
		// Taking 9dp off the distance centers the 18dp middle slice on the given point: at density
		// 2 and a distance of 100, padding is 82 and the middle spans 82 to 118.
		padding = (int)(centralXFromBorder - density*9);
		this.rightAligned = rightAligned;
	}

	public static void attachBackground(Context ctx, View stickSep, final View hintAnchor, View pageScroll, boolean rightAligned, int padding)
	{
		if ((hintAnchor != null) && (pageScroll != null))
		{
			int[] pos = new int[2];
			hintAnchor.getLocationOnScreen(pos);
			int[] scrollPos = new int[2];
			pageScroll.getLocationOnScreen(scrollPos);
			// The anchor's center in the scroll view's coordinates: its screen x, minus the scroll
			// view's screen x, plus half its width.
			int x = (int)(pos[0] - scrollPos[0] + hintAnchor.getWidth()*0.5f);
			ViewGroup.LayoutParams lp = stickSep.getLayoutParams();
			int marg = 0;
			if (lp instanceof ViewGroup.MarginLayoutParams)
			{
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
				marg = rightAligned ? mlp.rightMargin : mlp.leftMargin;
			}
			// For right alignment the distance is measured from the scroll view's right edge; for
			// example, width 400, right margin 10 and x 300 give 90. If either view is null, the
			// padding passed in by the caller is used unchanged.
			padding = rightAligned ? pageScroll.getWidth() - marg - x : x - marg;
		}

		stickSep.setBackgroundDrawable(new SeparatorDrawable(ctx, padding, rightAligned));
	}

	@Override
	public void draw(Canvas canvas)
	{
		final Rect r = getBounds();
		if(r.isEmpty()) {
			return;
		}

		if (rightAligned)
		{
			// dnz is the padding plus the 18dp middle width, so the left slice ends that far
			// before the right edge.
			int dnz = padding + (int)(density * 18);
			leftDrawable.setBounds(r.left, r.top, r.right - dnz, r.bottom);
			leftDrawable.draw(canvas);

			// The middle slice reaches one pixel into each neighbouring slice on this side.
			middleDrawable.setBounds(r.right - dnz - 1, r.top, r.right - padding + 1, r.bottom);
			middleDrawable.draw(canvas);

			rightDrawable.setBounds(r.right - padding, r.top, r.right, r.bottom);
			rightDrawable.draw(canvas);
		}
		else
		{
			int dnz = padding + (int)(density * 18);
			// When left-aligned, the three slices meet exactly at left+padding and left+dnz and do
			// not overlap.
			leftDrawable.setBounds(r.left, r.top, r.left + padding, r.bottom);
			leftDrawable.draw(canvas);

			middleDrawable.setBounds(r.left + padding, r.top, r.left + dnz, r.bottom);
			middleDrawable.draw(canvas);

			rightDrawable.setBounds(r.left + dnz, r.top, r.right, r.bottom);
			rightDrawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha)
	{
		// ignore for now
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		// ignore for now
	}

	@Override
	public int getOpacity()
	{
		// always opaque
		return PixelFormat.OPAQUE;
	}

	private Drawable leftDrawable;
	private Drawable rightDrawable;
	private Drawable middleDrawable;
	private int padding = 60;
	private float density;
	private boolean rightAligned;
}
