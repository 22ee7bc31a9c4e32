/*
 * Switches an EditText between masked and plain text as a check box changes, keeping the cursor
 * where it was.
 */
package unnamed;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * "Show password": the password field shows or hides its text.
 */
public final class PasswordToggle implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final EditText field;

    public PasswordToggle(int kind, EditText field) {
        this.kind = kind;
        this.field = field;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Swapping the transformation method may reset the cursor, so the old selection end is
        // read first and put back. A value of -1 means there was no selection, and then nothing is
        // restored.
        int pos = field.getSelectionEnd();
        field.setTransformationMethod(checked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        if (pos >= 0) {
            field.setSelection(pos);
        }
    }
}
