package com.mimeno.jcross.g;

import android.view.View;

import com.mimeno.views.PaletteBtn;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

// Adds a palette color chosen in a color picker.
class AddColorClick implements View.OnClickListener {

    final GameModel game;
    /** Original view. */
    final PaletteBtn btn;

    AddColorClick(GameModel game, PaletteBtn btn) {
        this.game = game;
        this.btn = btn;
    }

    @Override
    public void onClick(View v) {
        // Overlays are dismissed even when the palette is locked or already full.
        game.dismissOverlays();
        if (game.paletteLocked) {
            return;
        }
        int length = game.board.palette.length;
        // 12 colors is the cap; Picked hides the button once the palette reaches it.
        if (length >= 12) {
            // Cannot add more colors
            return;
        }
        // starts with opaque red
        ColorPickerDialog colorDialog = game.createColorPicker(0xFFFF0000, true, false);
        colorDialog.D(new Picked(this, colorDialog));
        colorDialog.show();
    }

}
