package unnamed;

import com.mimeno.jcross.GA;

import net.margaritov.preference.colorpicker.ColorPickerView;

// Stores colors from the picker in the theme's palette entry and refreshes the board.
// (PaletteClickListener kind 0 opens the picker for one colour of the themes dialog.)
public final class ColorConflictListener implements ColorPickerView.OnColorChangedListener {
    final PaletteClickListener listener;
    final int originalColor;
    final net.margaritov.preference.colorpicker.a picker;

    public ColorConflictListener(PaletteClickListener listener, int originalColor, net.margaritov.preference.colorpicker.a picker) {
        this.listener = listener;
        this.originalColor = originalColor;
        this.picker = picker;
    }

    @Override
    public void onColorChanged(int color) {
        // Also recolors the button and notifies the board; the picker stays open when the color is
        // unchanged.
        ThemeDialog dialog = (ThemeDialog) listener.source;
        GA game = dialog.activity;
        game.boardState.palette[listener.index] = color;
        if (color != originalColor) {
            picker.dismiss();
        }
        dialog.refresh(true);
        if (game.boardView != null) game.boardView.overlay.loadColorFilters();
    }
}
