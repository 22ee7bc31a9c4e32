package unnamed;

import android.app.Dialog;

/** A choice of a CustomDialog's list of buttons (PaletteClickListener kind 2 passes the index). */
public interface ChoiceClickListener {
    void onClick(Dialog dialog, int which);
}
