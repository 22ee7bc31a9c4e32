/*
 * Fills the colour picker's recent-colour row after a layout pass. It unregisters itself, picks a
 * holder view and adds one swatch button per stored colour. Tapping a swatch sets the picker's
 * colour.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.mimeno.views.PaletteBtn;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/** Adds the recent-colour swatches (dialog.p) to the picker once it is laid out (kind 1). */
public final class RecentColorsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final ColorPickerDialog dialog;

    public RecentColorsLayoutListener(int kind, ColorPickerDialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so later layout passes do not rebuild the row.
        dialog.m.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        ViewGroup holder = dialog.g != null ? dialog.g : dialog.f;
        if (holder == null || dialog.p == null) return;
        // Cleared so that running this again does not add the swatches twice.
        holder.removeAllViews();
        for (Integer color : dialog.p) {
            final int c = color;
            PaletteBtn btn = new PaletteBtn(dialog.getContext());
            // ORing with Color.BLACK forces full alpha, so a colour stored with a zero alpha byte
            // still tints the swatch opaquely; for example 0x00FF0000 becomes 0xFFFF0000.
            btn.setPaperColorFilter(new android.graphics.PorterDuffColorFilter(c | Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY));
            btn.setOnClickListener(v -> dialog.b.setColor(c, true));
            // Width 0 with weight 1 gives each swatch an equal share of the row.
            holder.addView(btn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }
}
