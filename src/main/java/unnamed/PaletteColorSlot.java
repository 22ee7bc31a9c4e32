package unnamed;

import android.graphics.Color;

import com.mimeno.views.PaletteBtn;

/** A colour of the palette bar: its palette index, its sort key and its button. */
public final class PaletteColorSlot {
    /** The palette index (renumbered when a colour before it is deleted: DispatchRunnable 10). */
    public int index;
    /** Sort key from the colour: greys by lightness first, then the hues in order. */
    public float value;
    public PaletteBtn button;

    public PaletteColorSlot(int index, int color) {
        this.index = index;
        updateSortKey(color);
    }

    public void updateSortKey(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        value = hsv[1] < 0.15f ? hsv[2] - 1.0f : hsv[0];
    }
}
