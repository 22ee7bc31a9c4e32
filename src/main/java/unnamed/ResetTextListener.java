/*
 * Click listener for a text field's clear button: each click sets the field's text to empty, so
 * its hint shows again.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

/** The clear button of a text field. */
public final class ResetTextListener implements View.OnClickListener {
    public final EditText field;
    public final int kind;

    public ResetTextListener(EditText field, int kind) {
        this.field = field;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        field.setText("");
    }
}
