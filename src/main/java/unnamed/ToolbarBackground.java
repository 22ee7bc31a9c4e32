/*
 * Fills its bounds with a rounded rectangle in a translucent grey, darker when dark is set, using
 * one anti-aliased paint whose alpha and colour filter callers can change.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** The rounded panel behind a toolbar; dark draws it in the night colours. */
public final class ToolbarBackground extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float radius;

    public ToolbarBackground(Context context, boolean dark) {
        // The corner radius is 4 dp in pixels, for example 8 px at density 2.
        radius = 4 * context.getResources().getDisplayMetrics().density;
        paint.setColor(dark ? 0xE0303030 : 0xE0F4F4F4);
    }

    @Override
    public void draw(Canvas canvas) {
        // One rect is reused across draws and reset to the current bounds each time.
        rect.set(getBounds());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // This is translucent because both fill colours carry alpha 0xE0.
        return PixelFormat.TRANSLUCENT;
    }
}
