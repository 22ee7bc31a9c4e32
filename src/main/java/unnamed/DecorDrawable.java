/*
 * Paints a background across its bounds and two corner decorations on top of it. reloadBitmaps,
 * run by the constructor, loads the fill bitmap from an asset path or a resource id, wraps it in a
 * repeating shader, and loads the decoration bitmap from decorResId. draw tiles the fill at scale,
 * multiplied by the tint filter when one is set. It then places the decoration at both lower
 * corners, or rotated at both upper corners when mirrored. Alpha from setAlphaValue affects only
 * the decorations.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

public final class DecorDrawable extends Drawable
{
    public final float  scale;
    public final int    resId;
    public final String path;
    public       int    decorResId;
    public final Paint  paint;
    public final boolean tiled;
    public       int    alpha;
    public       int    tintColor;

    public Bitmap        bitmap,
            decorBitmap;
    public BitmapShader  shader;
    public PorterDuffColorFilter tintFilter;
    /**
     * Reused for the shader scale and for each decoration placement, so draw resets it with
     * setScale or setRotate before every use.
     */
    public final Matrix      matrix;
    public       float       decorScale;
    public       boolean     mirrored;

    public DecorDrawable(CloudSyncActivity context, final int resId, final String path, final float scale, final int decorResId, final int tintColor)
    {
        super();

        this.alpha = 255;
        this.paint = new Paint();
        this.matrix = new Matrix();

        this.tintFilter = null;
        this.decorScale = 1.0f;
        this.mirrored = false;

        this.resId = resId;
        this.path = path;
        this.scale = scale;
        this.decorResId = decorResId;
        this.tiled = true;

        this.paint.setFilterBitmap(true);
        this.paint.setAntiAlias(true);

        this.setTintColor(tintColor);
        this.reloadBitmaps(context);
    }

    public final boolean setTintColor(int value) {
        boolean changed = this.tintColor != value;
        this.tintColor = value;
        // 0 and -1 leave no filter, so draw paints the fill untinted; the result says whether the
        // colour changed.
        this.tintFilter = (value == 0 || value == -1) ? null
          : new PorterDuffColorFilter(value, PorterDuff.Mode.MULTIPLY);
        return changed;
    }

    public final void reloadBitmaps(final Context context)
    {
        // Old bitmaps are recycled before reloading, so the shader built on the old fill is
        // dropped first.
        this.shader = null;

        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }

        // An asset path takes precedence over resId; if neither yields a bitmap, no shader is
        // built and draw paints only the decoration.
        if (this.path != null) {
            this.bitmap = UApp.loadAssetBitmap(this.path, true, 1);
        } else if (this.resId != 0) {
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), this.resId, null);
        }

        if (this.bitmap != null && this.tiled) {
             shader = new BitmapShader(this.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        if (this.decorBitmap != null) {
            this.decorBitmap.recycle();
            this.decorBitmap = null;
        }

        if (this.decorResId != 0) {
            this.decorBitmap = BitmapFactory.decodeResource(context.getResources(), this.decorResId, null);
        }

        // decorScale comes from a fraction resource and sizes both decorations.
        this.decorScale = context.getResources().getFraction(R.fraction.decor_scale, 1, 1);
    }

    public final boolean setAlphaValue(int value)
    {
        boolean changed = this.alpha != value;
        this.alpha = value;
        return changed;
    }

    @Override
    public final void draw(Canvas canvas)
    {
        Rect bounds = this.getBounds();
        if (bounds.isEmpty()) {
            return;
        }

        int bw, bh;
        if (this.shader != null) {
            matrix.setScale(this.scale, this.scale);
            this.shader.setLocalMatrix(this.matrix);
            // The tint is set only around the fill and removed afterwards, so the decorations stay
            // untinted.
            if (this.tintFilter != null) {
                this.paint.setColorFilter(this.tintFilter);
            }
            this.paint.setShader(this.shader);
            canvas.drawRect(bounds, this.paint);
            this.paint.setShader(null);
            if (this.tintFilter != null) {
                this.paint.setColorFilter(null);
            }
        }
        else if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, null, bounds, this.paint);
        }

        if (this.decorBitmap != null) {

            bw = this.decorBitmap.getWidth();
            bh = this.decorBitmap.getHeight();

            this.paint.setAlpha(this.alpha);

            // The left decoration is drawn at 75% of decorScale, the right one at full size.
            float scaleDecor = decorScale * 0.75f;

            // Left-hand decoration, mirrored horizontally
            if (mirrored) {
                float scaleDecor1 = decorScale * 0.62f;
                this.matrix.setRotate(90f);
                this.matrix.postScale(scaleDecor1, -scaleDecor1);
                // Rotation plus the negated y scale puts the image in the top-left corner, bh·s
                // wide and bw·s tall, with s = 0.62·decorScale.
                this.matrix.postTranslate(bh * scaleDecor1, bw * scaleDecor1);
            } else {
                this.matrix.setScale(-scaleDecor, scaleDecor);
                // The negative x scale flips the image, and shifting by bw·s moves it back to
                // start at x = 0, aligned to the bottom edge.
                this.matrix.postTranslate(bw * scaleDecor, bounds.bottom - bh * scaleDecor);
            }
            canvas.drawBitmap(this.decorBitmap, this.matrix, this.paint);

            // Right-hand decoration
            if (mirrored) {
                float scaleDecor1 = decorScale * 0.62f;
                this.matrix.setRotate(90f);
                this.matrix.postScale(-scaleDecor1, -scaleDecor1);
                // Same rotation with both scales negated, anchored to the top-right corner.
                this.matrix.postTranslate(bounds.right - bh * scaleDecor1, bw * scaleDecor1);
            } else {
                this.matrix.setScale(decorScale, decorScale);
                this.matrix.postTranslate(bounds.right - bw * decorScale, bounds.bottom - bh * decorScale);
            }
            canvas.drawBitmap(this.decorBitmap, this.matrix, this.paint);
            // Restores full alpha so the next fill is not drawn faded.
            this.paint.setAlpha(255);
        }
    }

    @Override
    public final void setAlpha(final int alpha) {
    }

    @Override
    public final void setColorFilter(final ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return -1;
    }

}
