/*
 * Turns the platform SeekBar upright by swapping width and height in measuring and sizing, then
 * drawing rotated so the minimum is at the bottom. Touches are handled here instead of by the
 * superclass: a y position maps to progress, with the top as the maximum. The listener is kept in
 * a field so that start, stop and change callbacks can be sent directly. setProgressInternal is
 * the single route for new values, including the public setProgress.
 */
package com.mimeno.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.mimeno.jcross.R;

public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
        setup(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            super.setSplitTrack(false);
            this.setThumb(context.getDrawable(R.drawable.vseek_thumb_6));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass gets the sizes swapped, so it treats the view's height as the track
        // length.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result back, so the view's real width is
        // the bar's thickness.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.save(Canvas.MATRIX_SAVE_FLAG);
        c.rotate(-90);
        // After the translate and rotate, a superclass point (px, py) lands at (py, height - px).
        // The track start, px 0, is therefore drawn at the bottom, and px equal to the height
        // lands at the top.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
        c.restore();
    }

    @Override
    public final void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Inverts y so the top is the maximum. With max 100 and height 300, a touch at y
                // 75 gives 100 - 25 = 75. Touches outside the view give values out of range, which
                // SeekBar's setProgress clamps.
                setProgressInternal(getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                setProgressInternal(getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                break;

            case MotionEvent.ACTION_UP:
                setProgressInternal(getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // CANCEL keeps the current progress but still ends tracking.
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }

        return true;
    }

    private void setProgressInternal(int progress, boolean fromUser) {
        // The listener is detached so super.setProgress sends no callback of its own; the single
        // callback below carries the correct fromUser flag.
        super.setOnSeekBarChangeListener(null);
        super.setProgress(progress);
        super.setOnSeekBarChangeListener(listener);
        // Runs the size handling again with the current dimensions, which the override swaps, so
        // the superclass places its drawables for the new value.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    @Override
    public final void setProgress(int progress) {
        // Values set from code take the same path, reported with fromUser false.
        setProgressInternal(progress, false);
    }
}
