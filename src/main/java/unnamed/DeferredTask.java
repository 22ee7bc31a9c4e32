package unnamed;

import android.view.ViewGroup;

/**
 * Work posted for later: 7 a CustomDialog shown while loading becomes usable (its buttons take
 * clicks). The toolbar (2), the app (4, 5) and the holders (6, 9) post their own kinds.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 7) {
            CustomDialog dialog = (CustomDialog) target;
            dialog.loading = false;
            ViewGroup buttons = dialog.buttonsHolder;
            if (buttons != null) {
                for (int i = 0; i < buttons.getChildCount(); i++) {
                    buttons.getChildAt(i).setClickable(true);
                }
            }
        }
    }
}
