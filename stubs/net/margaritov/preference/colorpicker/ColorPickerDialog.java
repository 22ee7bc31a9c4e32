// Stand-in for the colour picker library's ColorPickerDialog (see a.java); D sets the older screens' callback.
package net.margaritov.preference.colorpicker;

import android.content.Context;

public class ColorPickerDialog extends a {
    /** The older screens' callback: a(color) while picking, e(color) for the chosen colour. */
    public abstract static class i_2 {
        public void a(int color) { }

        public void e(int color) { }
    }

    public i_2 h;

    public ColorPickerDialog(Context context, int theme) { super(context, theme); }

    public void D(i_2 callback) { this.h = callback; }

    @Override
    public void onColorChanged(int color) {
        super.onColorChanged(color);
        if (h != null) h.a(color);
    }
}
