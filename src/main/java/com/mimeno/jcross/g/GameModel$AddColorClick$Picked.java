package com.mimeno.jcross.g;

import android.view.View;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

// Adds the picked color to the palette and hides the add button once the palette is full.
class Picked extends GameModel.ColorChangeBase {

    final AddColorClick addColorClick;
    final ColorPickerDialog picker;

    Picked(AddColorClick addColorClick, ColorPickerDialog picker) {
        addColorClick.game.super();
        this.addColorClick = addColorClick;
        this.picker = picker;
    }

    @Override
    public void e(int color) {
        // The picker is dismissed before the color is added.
        addColorClick.game.dismissColorPicker(picker);
        addColorClick.game.addPaletteColor(color);
        AddColorClick click = addColorClick;
        // Same cap of 12 that AddColorClick checks before opening the picker.
        if (click.game.board.palette.length >= 12) {
            // Cannot add more colors
            click.btn.setVisibility(View.GONE);
        }
    }

}
