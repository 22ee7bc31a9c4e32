package unnamed;

import android.widget.Button;
import android.widget.CompoundButton;

/**
 * The register form's data-collection agreement: the register button (the form's fourth view)
 * is enabled only while the box is checked.
 */
public final class AgreementListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final TaskRunner form;

    public AgreementListener(int kind, TaskRunner form) {
        this.kind = kind;
        this.form = form;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        ((Button) form.fourth).setEnabled(checked);
    }
}
