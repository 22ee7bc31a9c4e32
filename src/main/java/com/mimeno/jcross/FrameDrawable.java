/*
 * Draws an opaque framed panel: a base bitmap, either tiled through a repeating shader or
 * stretched, inset by one pixel, with an overlay drawable outset by one pixel drawn on top. The
 * current flag chooses between two overlay drawables, and reload/release decode the bitmap and
 * recycle it again.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class FrameDrawable extends Drawable {

    private BitmapShader shader;
    private Bitmap bitmap;
    private int resId;
    private int drawableResId;
    private boolean tiled;
    private Paint paint = new Paint();
    private Drawable overlay;
    private Rect bounds = new Rect();

    public FrameDrawable(Context context, boolean current) {
        // Uses a fixed default resource and always tiles.
        init(context, DrawableIds.resIdSc, current, true);
    }

    public FrameDrawable(Context context, int resId, boolean current, boolean tiled) {
        init(context, resId, current, tiled);
    }

    private void init(Context context, int resId, boolean current, boolean tiled) {
        this.resId = resId;
        // The current flag only chooses which overlay drawable is loaded.
        this.drawableResId = (current) ? DrawableIds.resIdLcL1 : DrawableIds.resIdRc;
        this.tiled = tiled;
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        reload(context);
    }
    public void reload(Context context) {
        // Recycles the previous bitmap first, so reload can be called repeatedly without keeping
        // old bitmaps.
        release();

        bitmap = BitmapFactory.decodeResource(context.getResources(), resId, null);
        if ( bitmap != null ) {
            if ( tiled ) {
                shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
        // The overlay is loaded even when decoding fails, so a frame can still be drawn without a
        // base image.
        overlay = context.getResources().getDrawable(drawableResId);
    }

    /**
     * After this call, draw paints nothing until reload runs again, because each step checks for
     * null.
     */
    public void release() {
        shader = null;
        if (bitmap!= null) {
            bitmap.recycle();
            bitmap = null;
        }
        overlay = null;
    }

    @Override
    public int getOpacity() {
        // Reports opaque regardless of the alpha or what the bitmap contains.
        return PixelFormat.OPAQUE;
    }

    // ignored
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect frameBounds = getBounds();
        if (frameBounds.isEmpty()) return;

        if (shader!=null || bitmap!=null) {
            bounds.set(frameBounds);
            // Bounds of (0,0,100,50) give a base of (1,1,99,49) and an overlay of (-1,-1,101,51),
            // so the overlay edge covers the base edge.
            bounds.inset(1, 1);

            if (!bounds.isEmpty()) {
                if (shader != null) {
                    paint.setShader(shader);
                    canvas.drawRect(bounds, paint);
                    // The shader is removed after use so the shared paint can draw the next bitmap
                    // without it.
                    paint.setShader(null);
                } else {
                    canvas.drawBitmap(bitmap, null, bounds, paint);
                }
            }
        }

        if ( overlay != null ) {
            bounds.set(frameBounds);
            bounds.inset(-1, -1);
            overlay.setBounds(bounds);
            overlay.draw(canvas);
        }
    }

}
