package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Text drawn with an outline of the given width and colour under its own colour; fixedWidth
 * measures digits by the widest digit, so changing numbers do not shift.
 */
public final class OutlineSpan extends ReplacementSpan {
    public final float strokeWidth;
    public final int strokeColor;
    public final boolean bold;
    public boolean fixedWidth;

    public OutlineSpan(float strokeWidth, int strokeColor, boolean bold) {
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        this.bold = bold;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // the line keeps the paint's height (a replacement span that leaves fm alone gets none)
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        if (fixedWidth) {
            return (int) (paint.measureText("0") * (end - start) + strokeWidth);
        }
        return (int) (paint.measureText(text, start, end) + strokeWidth);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        boolean fake = paint.isFakeBoldText();
        paint.setFakeBoldText(bold);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        float dx = x + strokeWidth / 2;
        canvas.drawText(text, start, end, dx, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(text, start, end, dx, y, paint);
        paint.setStyle(style);
        paint.setFakeBoldText(fake);
    }
}
