/*
 * Gives a palette button a sort key from its color's HSV values. Very dark, dark, greyish and
 * near-white colors sort ahead of the hue bands, and saturation is added as a tiebreak below 1.
 */
package unnamed;

import android.graphics.Color;

import com.mimeno.views.PaletteBtn;

public final class WeightedItem {
    public double sortKey;
    public PaletteBtn button;
    public int index;

    public WeightedItem(final int index, final int color) {
        this.index = index;
        this.updateSortKey(color);
    }

    public final void updateSortKey(final int color) {
        final float[] array = new float[3];
        Color.colorToHSV(color, array);
        final float n = array[0];
        final float n2 = array[1];
        final float n3 = array[2];
        if (n3 < 0.15f) {
            this.sortKey = n2 + n3 * 100.0f / 0.15f;
        }
        else if (n3 < 0.23f) {
            this.sortKey = n2 + ((n3 - 0.15f) * 100.0f / 0.08f + 200.0f);
        }
        else if (n3 > 0.9f && n2 < 0.05f) {
            this.sortKey = n2 + (600.0f + (n3 - 0.9f) * 100.0f / 0.1f);
        }
        else if (n2 < 0.1f) {
            this.sortKey = n2 + (n3 * 100.0f + 400.0f);
        }
        else {
            int n4;
            // Hues above 356 wrap into band 0; otherwise bands are 24 degrees wide. For example,
            // hue 120, saturation 0.8 and value 0.5 give band 5 and key 15050.8.
            if (n > 356.0f) {
                n4 = 0;
            }
            else {
                n4 = (int)n / 24;
            }
            this.sortKey = n2 + (n3 * 100.0f + (n4 * 1000 + 10000));
        }
    }
}
