/*
 * Acts only on the IME Go action: kind 0 runs an HttpTask, and any other kind submits the email of
 * an EmailSyncDialog.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object target;

    public EditorActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean enter = actionId == EditorInfo.IME_ACTION_GO;
        switch (kind) {
            // Returns true only for Go, so other actions such as Done keep the default editor
            // handling.
            case 0:  if (enter) ((HttpTask)target).run(); return enter;
            default: if (enter) ((EmailSyncDialog)target).submitEmail(); return enter;
        }
    }
}
