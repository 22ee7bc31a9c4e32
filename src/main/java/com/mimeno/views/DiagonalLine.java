/*
 * Draws a diagonal or horizontal line as a thin filled triangle in the base color, optionally
 * edged first by a stroke in the accent color. configure must run before drawing; until then the
 * colors and sizes keep their zero defaults. onDraw calls drawDiagonal for the outline and again
 * for the fill. Each call builds its path in the shared Path and resets it afterwards.
 */
package com.mimeno.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.mimeno.jcross.R;

public class DiagonalLine extends View {
    public boolean riseUp;
    public boolean horizontal;
    /** Half width of the triangle base. */
    public float paddingX;

    public int baseColor;
    public int accentColor;
    /** Size of line outlining. */
    public float outlineSize;

    public final boolean usePath = true;

    public final Paint paint = new Paint();
    public final Path path = new Path();

    public DiagonalLine(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public final void configure(boolean riseUp, boolean horizontal) {
        final Resources res = getContext().getResources();
        final float dens = res.getDisplayMetrics().density;
        final int lineColor = res.getColor(R.color.white);
        final int accentColor = res.getColor(
                R.color.katana_beige_accent);

        this.riseUp = riseUp;
        this.horizontal = horizontal;

        baseColor = lineColor;
        this.accentColor = accentColor;

        // The sizes are dp values scaled by screen density: at density 2 the half base is 10 px,
        // the outline 4 px and the stroke 6 px.
        paddingX = 5.0f * dens;
        outlineSize = dens * 2.0f;

        paint.setStrokeWidth(3.0f * dens);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    public final void drawDiagonal(Canvas canvas, int w,
                              int h, float shift, boolean outline) {
        float x1 = 0.0f;
        float y1, x2, y2, x3, y3;
        final boolean horizontal = this.horizontal;

        if (usePath) {
            final float paddingX = this.paddingX;

            // Triangle with its base on one side and its apex on the other
            if (horizontal) {
                // In horizontal mode the base spans -p to p around y = 0 on the left edge, with
                // the apex at the right edge, or the mirror image. shift widens the base and
                // pushes the apex out.
                if (riseUp) {
                    y1 = -paddingX - shift;
                    x2 = w + shift;
                    y2 = 0.0f;
                    x3 = 0.0f;
                    y3 = paddingX + shift;
                } else {
                    x1 = w;
                    y1 = -paddingX - shift;
                    x2 = 0.0f - shift;
                    y2 = 0.0f;
                    x3 = w;
                    y3 = paddingX + shift;
                }
            } else {
                // In vertical mode the base lies around x = w on the top edge, with the apex at
                // the bottom-left corner; otherwise the base is on the bottom edge and the apex at
                // the top-left.
                if (riseUp) {
                    x1 = w - paddingX - shift;
                    y1 = 0.0f;
                    x2 = 0.0f - shift;
                    y2 = h + shift;
                    x3 = w + paddingX + shift;
                    y3 = 0.0f;
                } else {
                    x1 = w - paddingX - shift;
                    y1 = h;
                    x2 = 0.0f - shift;
                    y2 = 0.0f - shift;
                    x3 = w + paddingX + shift;
                    y3 = h;
                }
            }

            final Path path = this.path;
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);

            // An outline path stays open, so only the two long sides are stroked.
            if (!outline) {
                path.lineTo(x1, y1);
                path.close();
            }
            canvas.drawPath(path, paint);
            path.reset();
        } else {
            if (horizontal) {
                float y = shift + 0.0f;
                canvas.drawLine(0.0f, y, w, y, paint);
            } else if (riseUp)
                canvas.drawLine(0.0f, h + shift, w, shift + 0.0f, paint);
            else
                canvas.drawLine(0.0f, 0.0f + shift, w, shift + h, paint);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();

        if (w <= 0 || h <= 0) return;

        final float rOut = this.outlineSize;
        final boolean usePath = this.usePath;

        final Paint paint = this.paint;

        // The outline is skipped when its size is effectively zero, as it is before configure
        // runs.
        if (rOut > 0.01f) {
            paint.setColor(accentColor);
            if (usePath) {
                if (!horizontal) {
                    canvas.save();
                    // For vertical lines the outline is trimmed by half its width at the base
                    // edge: the top when rising and the bottom otherwise, 2 px of a 4 px outline.
                    // The x limits reach 100 px past each side, so only y is cut.
                    int paddingY = (int) (rOut * 0.5f);

                    int yMin = riseUp ? paddingY : 0;
                    int yMax = h - (riseUp
                            ? 0 : paddingY);

                    canvas.clipRect(-100, yMin,
                            w + 100, yMax);
                }
                paint.setStyle(Paint.Style.STROKE);
                drawDiagonal(canvas, w, h, 0, true);
                if (!horizontal) canvas.restore();
            } else
                drawDiagonal(canvas, w, h, rOut, false);
        }
        paint.setColor(baseColor);
        // The fill is drawn last, over the inner half of the outline stroke.
        if (usePath) paint.setStyle(Paint.Style.FILL);
        drawDiagonal(canvas, w, h, 0.0f, false);
    }
}
