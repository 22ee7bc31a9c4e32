package com.mimeno.jcross.g;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

// Stores colors from the picker in the palette entry and refreshes the board.
class PickerCallback extends ColorPickerDialog.i_2 {

    final PaletteClickListener listener;
    final int originalColor;
    final ColorPickerDialog picker;

    PickerCallback(PaletteClickListener listener, int originalColor, ColorPickerDialog picker) {
        super();
        this.listener = listener;
        this.originalColor = originalColor;
        this.picker = picker;
    }

    @Override
    public void a(int color) {
        // Updates the entry and redraws the board, but neither recolors the button nor dismisses
        // the picker.
        GameModel game = listener.game;
        game.palette.colors[listener.index] = color;
        game.refreshPalette();
        listener.game.gameBoard.redraw();
    }

    @Override
    public void e(int color) {
        // Also recolors the button and notifies the board; the picker stays open when the color is
        // unchanged.
        GameModel game = listener.game;
        game.palette.colors[listener.index] = color;
        if (color != originalColor) {
            game.dismissColorPicker(picker);
        }
        listener.game.refreshPalette();
        listener.button.setPaperColor(color);
        listener.game.gameBoard.onColorsChanged();
    }

}
