/*
 * Reads the properties dialog's current values when OK is clicked and passes them to the
 * SettingsListener in one applySettings call.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mimeno.views.NumberPickerSpinner;

/**
 * OK of the puzzle properties dialog: the chosen names, type, size and imported picture go to
 * the listener.
 */
public final class DialogConfirmListener implements View.OnClickListener {
    public final SettingsListener listener;
    public final EditText nameEdit, engNameEdit;
    public final CheckBox chkEnglish;
    public final View coloredView;
    public final NumberPickerSpinner widthPicker, heightPicker;
    public final int kind;

    public DialogConfirmListener(SettingsListener listener, EditText nameEdit, EditText engNameEdit, CheckBox chkEnglish, View coloredView,
                                 NumberPickerSpinner widthPicker, NumberPickerSpinner heightPicker, int kind) {
        this.listener = listener;
        this.nameEdit = nameEdit;
        this.engNameEdit = engNameEdit;
        this.chkEnglish = chkEnglish;
        this.coloredView = coloredView;
        this.widthPicker = widthPicker;
        this.heightPicker = heightPicker;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // The colour mode is 1 when coloredView is selected and 0 otherwise. Both names are
        // trimmed, so "  Cat " arrives as "Cat". The picture is whatever the shared static
        // AtomicHelperBase.cachedPixels holds at the moment of the click.
        listener.applySettings(coloredView.isSelected() ? 1 : 0, widthPicker.getValue(), heightPicker.getValue(),
                nameEdit.getText().toString().trim(), engNameEdit.getText().toString().trim(), chkEnglish.isChecked(),
                AtomicHelperBase.cachedPixels);
    }
}
