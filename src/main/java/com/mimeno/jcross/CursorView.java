/*
 * Draws a two-part cursor at cursorX/cursorY: an outer bitmap one cell square and an inner bitmap
 * placed down and to the right of it. The sizes come from 80dp times scale and are recomputed on
 * every draw; when centered is set, the point is the middle of the combined area.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class CursorView extends View {

    float cursorX;
    float cursorY;

    float scale = 1f;
    boolean centered = true;

    private float cellSize;
    private float inset;
    private float offsetX;
    private float offsetY;
    private float handleSize;

    private RectF dstRect = new RectF();
    private Paint paint = new Paint();
    private Bitmap outerBitmap;
    private Bitmap innerBitmap;

    public CursorView(Context context) {
        super(context);
    }

    public void updateDimensions() {
        // cell size is 80dp, multiplied by the cursor scale
        float dpi = getContext().getResources().getDisplayMetrics().density;
        // With density 2 and scale 1, cellSize is 160, inset is (int)7.2 = 7, the vertical offset
        // is (int)89.6 = 89, the horizontal offset is (int)70.4 = 70 and handleSize is 136. Each
        // value is truncated to a whole pixel.
        cellSize = (int) (80 * dpi * scale);

        inset = (int) (0.045f * cellSize);
        int handleVOffset = (int) (0.56f * cellSize);
        int handleHOffset = (int) (0.44f * cellSize);
        offsetX = handleHOffset;
        offsetY = handleVOffset;
        handleSize = (int) (0.85f * cellSize);
    }

    /**
     * The width runs from x to the right edge of the inner image: 70 + 136 = 206 in the example
     * above, and the height is 89 + 136 = 225.
     */
    public float getCursorWidth() {
        return offsetX + handleSize;
    }

    public float getCursorHeight() {
        return offsetY + handleSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outerBitmap == null) {
            // Both bitmaps are fetched on the first draw and kept, assuming that both drawables
            // are BitmapDrawables.
            outerBitmap = ((BitmapDrawable) (getResources().getDrawable(DrawableIds.resIdLcI1))).getBitmap();
            innerBitmap = ((BitmapDrawable) (getResources().getDrawable(DrawableIds.resIdLcJ1))).getBitmap();
        }

        // Called on every draw, so changes to scale or density take effect without a separate
        // call.
        updateDimensions();

        float x = cursorX;
        float y = cursorY;
        // Shifts by half the combined size: with width 206 and height 225, a point at (300, 300)
        // draws from (197, 187.5).
        if (centered) {
            x = x - getCursorWidth() * 0.5f;
            y = y - getCursorHeight() * 0.5f;
        }
        paint.setFilterBitmap(true);
        // The outer image starts inset pixels up and to the left of x and y, and is one cell
        // square.
        dstRect.left = x - inset;
        dstRect.top = y - inset;
        dstRect.right = dstRect.left + cellSize;
        dstRect.bottom = dstRect.top + cellSize;
        canvas.drawBitmap(outerBitmap, null, dstRect, paint);

        // The inner image is handleSize square, drawn at the offsets, so it reaches past the outer
        // cell on the right and bottom.
        dstRect.left = x + offsetX;
        dstRect.top = y + offsetY;
        dstRect.right = dstRect.left + handleSize;
        dstRect.bottom = dstRect.top + handleSize;
        canvas.drawBitmap(innerBitmap, null, dstRect, paint);
    }


}
