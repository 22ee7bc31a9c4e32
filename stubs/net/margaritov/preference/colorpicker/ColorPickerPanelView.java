// Stand-in for the colour picker library's ColorPickerPanelView: a framed swatch of one colour (j, k, l, m: display flags).
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPanelView extends View {
    public boolean j;
    public boolean k;
    public boolean l = true;
    public boolean m;

    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int color = Color.BLACK;

    public ColorPickerPanelView(Context context) { this(context, null); }

    public ColorPickerPanelView(Context context, AttributeSet attrs) { super(context, attrs); }

    public int getColor() { return color; }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = l ? density : 0f;
        rect.set(0, 0, getWidth(), getHeight());
        float radius = m ? 4 * density : 0f;
        if (l) {
            paint.setColor(0xff6a6a6a);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        rect.inset(inset, inset);
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
