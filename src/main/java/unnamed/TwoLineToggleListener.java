package unnamed;

import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * The English box of the puzzle properties dialog re-lays the name lines.
 */
public final class TwoLineToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final EditText nameEdit;
    public final Runnable update;

    public TwoLineToggleListener(EditText nameEdit, Runnable update) {
        this.nameEdit = nameEdit;
        this.update = update;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        update.run();
    }
}
