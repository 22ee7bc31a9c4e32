/*
 * Draws one bitmap scaled to fit inside the padded area with its aspect ratio kept, centred, and
 * optionally mirrored left to right. Each setter stores its value and invalidates. onDraw rebuilds
 * the shared matrix on every pass from the current size, padding, bitmap and flip flag, so the
 * setters can be called in any order.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FlippableImageView extends View
{
    private Paint paint = new Paint();

    private Bitmap bitmap;
    private boolean flip;
    /**
     * Reused on each draw; setScale replaces its earlier content, so no transform carries over
     * from one pass to the next.
     */
    private Matrix matrix = new Matrix();

    public FlippableImageView(Context context)
    {
        super(context);
        initPaint();
    }

    public FlippableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }

    public FlippableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint()
    {
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setImageResource(Context context, int resId) {
        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        invalidate();
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            int paddingLeft = getPaddingLeft(), paddingRight = getPaddingRight();
            int paddingTop = getPaddingTop(), paddingBottom = getPaddingBottom();
            int areaWidth = getWidth() - paddingLeft - paddingRight;
            int areaHeight = getHeight() - paddingTop - paddingBottom;
            // Skips drawing when padding leaves no room, which also keeps the scale from becoming
            // zero or negative.
            if (areaWidth > 0 && areaHeight > 0) {
                int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
                // Fits by height first and falls back to width only if that overflows. For
                // example, a 200x100 area with a 50x50 bitmap gives scale 2; the width of 100
                // fits, so shiftX is 50 and shiftY is 0.
                float scale = (float) areaHeight / bitmapHeight;
                if ((float) bitmapWidth * scale > (float) areaWidth) {
                    scale = (float) areaWidth / bitmapWidth;
                }
                float shiftX = (float) (areaWidth - bitmapWidth * scale) * 0.5f;
                float shiftY = (float) (areaHeight - bitmapHeight * scale) * 0.5f;

                matrix.setScale(flip ? -scale : scale, scale);
                // A negative x scale maps the bitmap to x in [-width*scale, 0], so the flipped
                // case adds width*scale to move it back. In the example that adds 100, placing the
                // image from paddingLeft+50 to paddingLeft+150, the same span as the unflipped
                // image.
                matrix.postTranslate(paddingLeft + shiftX + (flip ? (float) bitmapWidth * scale : 0.0f), paddingTop + shiftY);

                canvas.drawBitmap(bitmap, matrix, paint);
            }
        }
    }
}
