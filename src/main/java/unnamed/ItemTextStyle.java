package unnamed;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * One of a ToolbarItem's two text lines ("bars"): a text with its colour, size, alignment and
 * offset (iconX/iconY from the item centre), an optional icon before it, and an optional
 * progress bar (barValue of barMax) drawn under it.
 */
public final class ItemTextStyle {
    public String text;
    public int color = 0xFF000000;
    public boolean fixedColor;
    public int strokeColor;
    public float textSize;
    public Paint.Align align = Paint.Align.CENTER;
    public int iconX;
    public int iconY;
    public Bitmap icon;
    public int iconSize;
    public int textOffsetX;
    public int textOffsetY;
    public int barValue;
    public int barMax;
    public int barThreshold;
    public int barWidth;
    public int barHeight;
    public int barOffsetY;
    public int barColor;
    public boolean barVertical;
    private Paint paint;

    public Paint getPaint() {
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(align);
        }
        return paint;
    }

    /** The bar icon's outline width and its gap to the text (PetListAdapter's heal counter). */
    public int iconStroke;
    public int iconPadding;
}
