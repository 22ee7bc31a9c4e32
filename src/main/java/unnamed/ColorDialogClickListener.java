package unnamed;

import android.view.View;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * The board's colour picker buttons: 0 cancel, 1 ok (the chosen colour goes to the dialog's
 * listener l), 2 the old-colour panel (the picker goes back to it).
 */
public final class ColorDialogClickListener implements View.OnClickListener {
    public final ColorPickerDialog dialog;
    public final int kind;

    public ColorDialogClickListener(ColorPickerDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                break;
            case 1: {
                int color = dialog.b.getColor();
                if (dialog.l != null) dialog.l.onColorChanged(color);
                if (dialog.h != null) dialog.h.e(color);
                dialog.dismiss();
                break;
            }
            default:
                if (dialog.c != null) dialog.b.setColor(dialog.c.getColor(), true);
                break;
        }
    }
}
