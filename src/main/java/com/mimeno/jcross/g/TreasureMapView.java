/*
 * Draws a map background stretched over the view. Once setStarted(true) is called, it also draws
 * twelve route markers placed by percentages of the view's width and height. progress out of total
 * decides how many leading points use markerA, while the rest use markerB. The last point always
 * uses the larger markerX.
 */
package com.mimeno.jcross.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mimeno.jcross.R;
import com.mimeno.util.Util;

public class TreasureMapView extends View {

    public final Context context;
    public final Drawable background;
    public final Bitmap markerA, markerB, markerX;
    public final Paint paint = new Paint();
    public final RectF markerRect = new RectF();
    public int total, progress;
    public boolean started;

    /**
     * Coordinates are percentages of width and height; the last point is drawn with markerX.
     */
    public final Util.Point[] route = new Util.Point[]{
            new Util.Point(22, 82),
            new Util.Point(29, 80),
            new Util.Point(35, 75),
            new Util.Point(37, 68),
            new Util.Point(37, 60),
            new Util.Point(39, 53),
            new Util.Point(46, 49),
            new Util.Point(54, 50),
            new Util.Point(60, 47),
            new Util.Point(66, 43),
            new Util.Point(69, 36),
            new Util.Point(77, 30),
    };


    public TreasureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);

        background = context.getResources().getDrawable(R.drawable.treasure_map);
        markerA = loadBitmap(R.drawable.treasure_map_a);
        markerB = loadBitmap(R.drawable.treasure_map_b);
        markerX = loadBitmap(R.drawable.treasure_map_x);
    }

    /**
     * Returns the bitmap of a bitmap resource, or null for any other drawable type.
     */
    public final Bitmap loadBitmap(int res) {
        Drawable b = context.getResources().getDrawable(res);
        if (b instanceof BitmapDrawable)
            return ((BitmapDrawable)b).getBitmap();
        return null;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int W = getWidth(), H = getHeight();
        if (W <= 0 || H <= 0)
            return;

        Paint p = paint;
        p.setColor(0xffffffff);

        if (background != null) {
            background.setBounds(0, 0, W, H);
            background.draw(canvas);
        }

        if (!started)
            return;

        // Index of the first point not yet reached: progress·11/total with integer division.
        // Progress 5 of 10 gives 5, so points 0 to 4 use markerA. A total of 0 or less gives 11.
        int currentPoint = total <= 0 ? (route.length - 1) : (progress * (route.length - 1) / total);

        for (int i = 0; i < route.length; i++) {
            Util.Point pt2 = route[i];
            boolean small = i == route.length - 1;
            float x = pt2.x, y = pt2.y;

            boolean current = i < currentPoint;

            // Size is s·0.25% of each dimension, so ordinary markers take 5% and the last one
            // 9.5%, centred on the point.
            final float s = small ? 38f : 20f;
            float w = W * 0.0025f * s;
            float h = H * 0.0025f * s;
            float px = x * 0.01f * W - 0.5f * w;
            float py = y * 0.01f * H - 0.5f * h;

            RectF r = markerRect;
            r.left = px;
            r.top = py;
            r.right = px + w;
            r.bottom = py + h;

            canvas.drawBitmap(small ? markerX : current ? markerA : markerB, null, r, p);
        }
    }

    /**
     * Redraws so the markers appear or vanish at once.
     */
    public void setStarted(boolean started) {
        this.started = started;
        invalidate();
    }

}
