/*
 * Draws a battery icon. A stroked, rounded body is filled from the bottom in proportion to
 * progress, taken as a percentage. A terminal sits on top, and an optional lightning bolt is drawn
 * inside the body. Sizes scale with display density. Every edge is inset by half the stroke so the
 * stroke stays inside the view. One RectF, Paint and Path are reused and reshaped at each step of
 * onDraw.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mimeno.jcross.R;

public class ProgrBarBattery
	extends View
{
	public ProgrBarBattery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float d = context.getResources().getDisplayMetrics().density;
		this.density = d;
		color = context.getResources().getColor(R.color.mini_sb_text);
		paint.setAntiAlias(true);
	}

    @Override public final void onDraw(Canvas canvas)
    {
    	float d = density, strokeWidth = d*1, cornerRadius = d*1, swStroke=0.5f*strokeWidth;
		float ml = swStroke + getPaddingLeft(), mr = swStroke + getPaddingRight();
		float mt = swStroke + getPaddingTop(), mb = swStroke + getPaddingBottom();
    	float w = getWidth() - ml - mr, h = getHeight() - mt - mb;
    	// The top eighth of the height, at least 1 dp, goes to the terminal. For example, with
    	// h=40 and density 2, ht is 5 and hb is 35.
    	float ht = Math.max(h/8.0f,d*1), hb = h - ht;
    	// Nothing is drawn when the body has no room.
    	if (w <= 0 || hb <= 0)
    		return;
		Paint p = paint;
		p.setColor(color);
		float y = mt + ht, y2 = y + hb, x2 = ml + w;

		// battery body
		RectF rf = bounds;
		rf.top = y; rf.bottom = y2;
		rf.left = ml; rf.right = x2;
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(strokeWidth);
		canvas.drawRoundRect(rf, cornerRadius, cornerRadius, p);

		// charge level
		p.setStyle(Paint.Style.FILL);
		// The fill shares the body's sides and bottom. Progress 50 with hb 35 fills 17 px, because
		// the fraction is truncated to an int.
		rf.top = y2 - (int)(progress*hb*0.01f);
		canvas.drawRect(rf, p);

		if (showCheck)
		{
			// lightning bolt: filled outline, then a black inner bolt
			float q = 1.0f;
			// Because q is 1, x2 is again ml+w. The terminal below relies on that.
			rf.top = y; x2 = rf.left + w*q;
			float x69=rf.left+0.6f*w, y60=rf.top+0.6f*hb, x40=rf.left+0.4f*w, y40=rf.top+0.4f*hb, x90=rf.left+0.9f*w, x10=rf.left+0.1f*w, y10=rf.top+0.1f*hb, x80=rf.left+0.8f*w;
			Path path = pathBattery;
			path.moveTo(x69, rf.top + 0.0f*hb);
			path.lineTo(x69, y40);
			path.lineTo(x90, y40);
			path.lineTo(x40, rf.top + q*hb);
			path.lineTo(x40, y60);
			path.lineTo(x10, y60);
			path.lineTo(x69, rf.top + 0.0f*hb);
			path.close();
			canvas.drawPath(path, p); path.reset();

			// The inner bolt is drawn black over the filled outline, and the colour is restored
			// afterwards for the terminal.
			p.setColor(0xFF000000);
			path.moveTo(x69, y10);
			path.lineTo(rf.left + 0.5f*w, rf.top + 0.45f*hb);
			path.lineTo(x80, rf.top + 0.45f*hb);
			path.lineTo(x40, rf.top + 0.9f*hb);
			path.lineTo(rf.left + 0.5f*w, rf.top + 0.55f*hb);
			path.lineTo(rf.left + 0.2f*w, rf.top + 0.55f*hb);
			path.lineTo(x69, y10);
			path.close();
			canvas.drawPath(path, p); path.reset();
			p.setColor(color);
		}

		// battery terminal
		rf.top = mt; rf.bottom = y;
		// The terminal is inset by w/3.2 on each side, leaving 0.375 of the width centred. With
		// w=32, dx is 10 and the terminal is 12 px wide.
		float dx = w*1.0f/3.2f;
		rf.left = ml + dx; rf.right = x2 - dx;
		canvas.drawRect(rf, p);
    }

	public boolean showCheck;
	/**
	 * Progress is read as a percentage of the body height.
	 */
	public int progress = 0;
	public final float      density;
	public final RectF      bounds = new RectF();
	public final Paint      paint = new Paint();
	public final Path       pathBattery = new Path();
    public final int        color;
}
