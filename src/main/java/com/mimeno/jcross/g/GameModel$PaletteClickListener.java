package com.mimeno.jcross.g;

import android.view.View;
import android.view.WindowManager;

import com.mimeno.views.PaletteBtn;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

// Opens a color picker for one palette entry.
class PaletteClickListener implements View.OnClickListener {

    final GameModel game;
    final int index;
    final PaletteBtn button;

    PaletteClickListener(GameModel game, int index, PaletteBtn button) {
        this.game = game;
        this.index = index;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Captured before opening so PickerCallback can tell whether the pick changed anything.
        int color = game.palette.colors[index];
        ColorPickerDialog pickerDialog = game.createColorPicker(color, false, false);
        // FLAG_DIM_BEHIND is cleared, so the window behind the picker is not dimmed while it is
        // open.
        pickerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        pickerDialog.D(new PickerCallback(this, color, pickerDialog));
        pickerDialog.show();
    }

}
