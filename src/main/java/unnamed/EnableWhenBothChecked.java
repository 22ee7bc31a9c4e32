/*
 * Checked-change listener that enables a button only while both given checkboxes are ticked; it
 * reacts only to boxes it has been registered on.
 */
package unnamed;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class EnableWhenBothChecked implements CompoundButton.OnCheckedChangeListener {
    public final Button button;
    public final CheckBox firstCheck;
    public final CheckBox secondCheck;

    public EnableWhenBothChecked(final Button button, final CheckBox firstCheck, final CheckBox secondCheck) {
        this.button = button;
        this.firstCheck = firstCheck;
        this.secondCheck = secondCheck;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Reads both boxes afresh rather than using isChecked, so one listener instance serves
        // either box.
        final boolean enabled = firstCheck.isChecked() && secondCheck.isChecked();
        button.setEnabled(enabled);
    }
}
