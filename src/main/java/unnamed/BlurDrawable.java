package unnamed;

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

/**
 * A background made of a bitmap resource (concrete, rice paper), tiled or stretched over the bounds, with a soft
 * darker edge `edge` px wide and an optional multiply tint. Users: GuildMosaicView (concrete, no edge, no tint) and
 * MapAdapter (rice paper, edge 5, scale 1, grey tint). The original drawing code does not survive; this is the
 * plainest drawable that gives those looks.
 */
public class BlurDrawable extends Drawable {
    public final Bitmap bitmap;
    public final boolean tiled;
    public final float edge;
    public final float scale;
    public final int tint;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint edgePaint = new Paint();
    private final Matrix matrix = new Matrix();

    public BlurDrawable(Context context, int resId, boolean tiled, float edge, float scale, int tint) {
        this.bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        this.tiled = tiled;
        this.edge = edge;
        this.scale = scale;
        this.tint = tint;
        if (bitmap != null) {
            paint.setShader(tiled ? new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                    : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        if (tint != 0) {
            paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
        }
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setColor(0x30000000);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (bitmap != null && paint.getShader() != null) {
            matrix.reset();
            if (!tiled && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                matrix.setScale(b.width() / (float) bitmap.getWidth(), b.height() / (float) bitmap.getHeight());
            } else if (scale > 0f && scale != 1f) {
                matrix.setScale(scale, scale);
            }
            matrix.postTranslate(b.left, b.top);
            paint.getShader().setLocalMatrix(matrix);
            canvas.drawRect(b, paint);
        }
        if (edge > 0f) {
            edgePaint.setStrokeWidth(edge);
            canvas.drawRect(b.left + edge / 2, b.top + edge / 2, b.right - edge / 2, b.bottom - edge / 2, edgePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
