package com.mimeno.jcross.g;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

// Applies a color chosen in the picker to a color slot, unless the original color was kept.
class ColorPickListener extends GameModel.ColorChangeBase {

    final GameModel game;
    final int originalColor;
    final ColorPickerDialog picker;
    final GameModel.ColorSlot slot;
    final boolean withAlpha;

    ColorPickListener(GameModel game, int originalColor, ColorPickerDialog picker, GameModel.ColorSlot slot,
            boolean withAlpha) {
        game.super();
        this.game = game;
        this.originalColor = originalColor;
        this.picker = picker;
        this.slot = slot;
        this.withAlpha = withAlpha;
    }

    @Override
    public void e(int color) {
        // Picking the same color the picker opened with is a no-op: the picker stays open and
        // nothing is applied.
        if (color == originalColor) {
            return;
        }
        game.dismissColorPicker(picker);
        // Only the apply path differs; the picker has already been dismissed either way.
        if (game.useAltColorPicker) {
            game.applyColorDirect(slot, withAlpha, color);
        } else {
            game.applyColorDeferred(slot, withAlpha, color);
        }
    }

}
