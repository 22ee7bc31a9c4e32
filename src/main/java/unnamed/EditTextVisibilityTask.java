/*
 * Visibility callback that reapplies state 1 to an edit text through EditTextStates.apply.
 */
package unnamed;

import android.widget.EditText;

import java.lang.ref.WeakReference;

public final class EditTextVisibilityTask extends VisibilityCallback {
    /**
     * Held weakly so this task does not keep the view alive; get() may return null once the view
     * is collected.
     */
    public final WeakReference viewRef;

    public EditTextVisibilityTask(final AppEditText view) {
        super();
        this.viewRef = new WeakReference(view);
    }

    @Override
    public final void applyVisibility() {
        EditTextStates.apply((EditText)this.viewRef.get(), 1);
    }
}
