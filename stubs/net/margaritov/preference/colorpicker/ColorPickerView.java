// Stand-in for the colour picker library's ColorPickerView: a working HSV picker (saturation/value square and a hue bar).
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final float density = getResources().getDisplayMetrics().density;
    private final float offset = 6 * density;
    private final float hueWidth = 30 * density;
    private final float spacing = 10 * density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = { 0f, 1f, 1f };
    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    private OnColorChangedListener listener;
    private Object colorTooCloseListener;
    private int tracking; // 0 none, 1 square, 2 hue bar

    public ColorPickerView(Context context) { this(context, null); }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(2 * density);
        marker.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) { this.listener = listener; }

    /** Kept for the caller that checks picked colours against the others; the picker itself only holds it. */
    public void setColorTooCloseListener(Object listener) { this.colorTooCloseListener = listener; }

    public float getDrawingOffset() { return offset; }

    /**
     * Only hue, saturation and value are held, so the colour given back is always fully opaque.
     * The library's picker also keeps the alpha of the colour it was given.
     */
    public int getColor() { return Color.HSVToColor(hsv); }

    public void setColor(int color, boolean notify) {
        Color.colorToHSV(color, hsv);
        invalidate();
        if (notify && listener != null) listener.onColorChanged(getColor());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        int h = MeasureSpec.getSize(heightSpec);
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED) w = (int) (260 * density);
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY) {
            int want = (int) (w - hueWidth - spacing);
            h = MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST ? Math.min(want, h) : want;
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        svRect.set(offset, offset, w - offset - hueWidth - spacing, h - offset);
        hueRect.set(w - offset - hueWidth, offset, w - offset, h - offset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (svRect.width() <= 0 || svRect.height() <= 0) return;
        int pure = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
        Shader value = new LinearGradient(svRect.left, svRect.top, svRect.left, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader sat = new LinearGradient(svRect.left, svRect.top, svRect.right, svRect.top, Color.WHITE, pure, Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(value, sat, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(svRect, paint);
        int[] hues = new int[7];
        for (int i = 0; i < 7; i++) hues[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
        paint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        paint.setShader(null);
        float x = svRect.left + hsv[1] * svRect.width();
        float y = svRect.top + (1f - hsv[2]) * svRect.height();
        canvas.drawCircle(x, y, 6 * density, marker);
        float hy = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left - 2 * density, hy - 2 * density, hueRect.right + 2 * density, hy + 2 * density, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tracking = hueRect.contains(x, y) || x > svRect.right + spacing / 2 ? 2 : 1;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
        if (tracking == 2) {
            float f = clamp((y - hueRect.top) / hueRect.height());
            hsv[0] = 360f - f * 360f;
            if (hsv[0] >= 360f) hsv[0] = 0f;
        } else {
            hsv[1] = clamp((x - svRect.left) / svRect.width());
            hsv[2] = 1f - clamp((y - svRect.top) / svRect.height());
        }
        invalidate();
        if (listener != null) listener.onColorChanged(getColor());
        return true;
    }

    private static float clamp(float f) { return f < 0f ? 0f : (f > 1f ? 1f : f); }
}
