/*
 * Paints a background image, read from a file path or from a resource, either tiled through a
 * scaled repeating shader with an optional multiply tint or stretched over the bounds. It then
 * draws one corner bitmap twice along the bottom, or in a rotated layout when setRotated(true) has
 * been called. reload decodes both bitmaps and reads the corner scale from a fraction resource;
 * recycle frees them.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class TileBackgroundDrawable extends Drawable {

    private BitmapShader shader;
    private Bitmap bitmap;
    private Bitmap cornerBitmap;
    private int resId;
    private int cornerResId;
    private boolean tiled;
    private int alpha = 255;
    private Paint paint = new Paint();
    private Matrix matrix = new Matrix();
    private ColorFilter colorFilter = null;
    private float scale = 1;
    private float shaderScale;
    private boolean rotated = false;
    private String imagePath;
    private int tint;

    public TileBackgroundDrawable(Context context, int resId, String imagePath, boolean tiled, float shaderScale, int cornerResId, int tint) {
        this.resId = resId;
        this.imagePath = imagePath;
        this.shaderScale = shaderScale;
        this.cornerResId = cornerResId;
        this.tiled = tiled;
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        setTintColor(tint);
        reload(context);
    }

    private void loadBitmap(Context context) {
        shader = null;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        if ( imagePath != null ) {
            // When a file path is given it takes precedence over resId, and a resId of 0 means
            // there is no image.
            bitmap = UApp.decodeBitmapOrDefault(imagePath, true, 1);
        } else if ( resId != 0 ) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, null);
        }

        if ( bitmap != null ) {
            if ( tiled ) {
                shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    private void loadCornerBitmap(Context context) {
        if ( cornerBitmap != null ) {
            cornerBitmap.recycle();
            cornerBitmap = null;
        }
        // A corner resource id of 0 leaves no corner bitmap, and the corner drawing is then
        // skipped.
        if ( cornerResId != 0 ) {
            cornerBitmap = BitmapFactory.decodeResource(context.getResources(), cornerResId, null);
        }
    }

    public boolean setTintColor(int tint) {
        boolean res = (this.tint != tint);
        this.tint = tint;
        // Both 0 and -1 (opaque white, which leaves colours unchanged under MULTIPLY) mean no
        // tint. The return value tells whether the tint value changed.
        if ( tint == 0 || tint == -1 ) {
            // no tint
            colorFilter = null;
        } else {
            // The tint is used only on the shader path; a stretched bitmap is drawn untinted.
            colorFilter = new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY);
        }
        return res;
    }

    public boolean setCornerResId(Context context, int cornerResId) {
        // Returns false without reloading when the id is unchanged, so callers can tell whether a
        // repaint is needed.
        if ( this.cornerResId == cornerResId ) {
            return false;
        }
        this.cornerResId = cornerResId;
        loadCornerBitmap(context);
        return true;
    }

    public void reload(Context context) {
        loadBitmap(context);
        loadCornerBitmap(context);
        // The corner scale comes from a fraction resource, read with base and parent base both 1.
        scale = 1 * context.getResources().getFraction(StringIds.cornerScaleFraction, 1, 1);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    // ignored
    @Override
    public void setAlpha(int alpha) {

    }

    /**
     * The alpha set here applies only to the corner bitmaps. The return value tells whether it
     * changed.
     */
    public boolean setAlphaValue(int alpha) {
        boolean res = (this.alpha != alpha);
        this.alpha = alpha;
        return res;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;

        if ( shader != null ) {
            // The tile scale is applied as the shader's local matrix; the same matrix object is
            // then reused for the corners.
            matrix.setScale(shaderScale, shaderScale);
            shader.setLocalMatrix(matrix);

            ColorFilter textureFilter = colorFilter;
            if ( textureFilter != null ) {
                paint.setColorFilter( textureFilter );
            }
            paint.setShader(shader);
            canvas.drawRect(bounds, paint);
            paint.setShader(null);
            if ( textureFilter != null ) {
                paint.setColorFilter( null );
            }
        } else if ( bitmap != null ) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
        if ( cornerBitmap != null ) {
            int w = cornerBitmap.getWidth();
            int h = cornerBitmap.getHeight();
            // corners are drawn with their own alpha
            paint.setAlpha(alpha);
            if ( rotated ) {
                final float cornerScale = scale * 0.62f;
                matrix.setRotate(90.0f);
                matrix.postScale(cornerScale, -cornerScale);
                matrix.postTranslate(h * cornerScale, w * cornerScale);
            } else {
                final float cornerScale = scale * 0.75f;
                // Without rotation, the first corner is mirrored horizontally at 0.75 of the scale
                // in the bottom-left. With scale 1 and a 40x20 corner, it covers 30x15 pixels from
                // (0, bottom-15).
                matrix.setScale(-cornerScale, cornerScale);
                matrix.postTranslate(w * cornerScale, bounds.bottom - h * cornerScale);
            }
            canvas.drawBitmap(cornerBitmap, matrix, paint);

            if ( rotated ) {
                final float cornerScale = scale * 0.62f;
                matrix.setRotate(90.0f);
                matrix.postScale(-cornerScale, -cornerScale);
                matrix.postTranslate(bounds.right - h * cornerScale, w * cornerScale);
            } else {
                final float cornerScale = scale;
                matrix.setScale(cornerScale, cornerScale);
                // The second corner is drawn at full scale in the bottom-right; with the same
                // 40x20 corner it starts at (right-40, bottom-20).
                matrix.postTranslate(bounds.right - w * cornerScale, bounds.bottom - h * cornerScale);
            }
            canvas.drawBitmap(cornerBitmap, matrix, paint);
            // Alpha is reset to opaque so the next background draw on the shared paint is not
            // faded.
            paint.setAlpha(255);
        }
    }

    /**
     * Frees both bitmaps; after this call, draw paints nothing until reload runs.
     */
    public void recycle() {
        shader = null;
        if (bitmap!= null) {
            bitmap.recycle();
            bitmap = null;
        }
        if ( cornerBitmap != null ) {
            cornerBitmap.recycle();
            cornerBitmap = null;
        }
    }

    public void setRotated(boolean rotated) {
        // No invalidate is issued here, so the new layout appears at the next draw.
        this.rotated = rotated;
    }
}
