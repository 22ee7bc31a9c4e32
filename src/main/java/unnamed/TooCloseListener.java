package unnamed;

import android.view.View;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerView;

// Adds the picked color to the palette and hides the add button once the palette is full.
// (ActionClickListener 10 opens the picker for the palette's "+" button.)
public final class TooCloseListener implements ColorPickerView.OnColorChangedListener {
    final ActionClickListener addColorClick;
    final ColorPickerDialog picker;

    public TooCloseListener(ActionClickListener addColorClick, ColorPickerDialog picker) {
        this.addColorClick = addColorClick;
        this.picker = picker;
    }

    @Override
    public void onColorChanged(int color) {
        com.mimeno.jcross.GA game = (com.mimeno.jcross.GA) addColorClick.second;
        // The picker is dismissed before the color is added.
        GA_dismiss(picker);
        game.addPaletteColor(color);
        // Same cap of 12 that ActionClickListener 10 checks before opening the picker.
        if (game.gameState2.colors.length >= 12) {
            // Cannot add more colors
            ((View) addColorClick.first).setVisibility(View.GONE);
        }
    }

    static void GA_dismiss(ColorPickerDialog picker) {
        com.mimeno.jcross.GA.saveRecentColors(picker);
        picker.dismiss();
    }
}
