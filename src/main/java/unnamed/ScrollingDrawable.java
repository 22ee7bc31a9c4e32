/*
 * Draws a bitmap tiled sideways and shifted by the elapsed uptime, so it scrolls without end. Each
 * draw requests the next through invalidateSelf, so it animates for as long as it is drawn. Tiles
 * are scaled to the bounds' height, and alpha and colour filter go to the shared paint.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A picture that scrolls sideways without end (clouds past the airship, the land past the train):
 * speed is in dp per second; reverse scrolls the other way.
 */
public final class ScrollingDrawable extends Drawable {
    public final Bitmap bitmap;
    public final boolean reverse;
    public final float speed;
    public final float offsetY;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final float density;
    /** Drawn flipped left to right (the train's cab). */
    public boolean mirrored;

    public ScrollingDrawable(Context context, int resId, boolean reverse, float speed, float offsetY, int flags) {
        this.bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        this.reverse = reverse;
        this.speed = speed;
        this.offsetY = offsetY;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (bitmap == null || b.height() <= 0) {
            return;
        }
        // Keeps the aspect ratio: a 100x50 bitmap in bounds 200 px high is drawn as tiles 400 px
        // wide.
        float scale = (float) b.height() / bitmap.getHeight();
        float w = bitmap.getWidth() * scale;
        // The shift wraps at one tile width. For example, 20 dp/s at density 2 moves 40 px a
        // second, so after 12 s with 400 px tiles it is 480 % 400 = 80.
        float shift = (SystemClock.uptimeMillis() / 1000.0F * speed * density) % w;
        if (reverse) {
            shift = -shift;
        }
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int save = canvas.save();
        if (mirrored) {
            canvas.scale(-1.0F, 1.0F, b.exactCenterX(), b.exactCenterY());
        }
        // Starting one tile left of the bounds covers the gap that the shift opens in either
        // direction; tiles repeat until they pass the right edge.
        for (float x = b.left - shift - w; x < b.right; x += w) {
            android.graphics.RectF dst = new android.graphics.RectF(x, b.top + offsetY, x + w, b.bottom + offsetY);
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
        canvas.restoreToCount(save);
        // Invalidating from inside draw requests another frame, which keeps the scroll moving.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
