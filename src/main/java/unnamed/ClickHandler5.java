package unnamed;

import android.content.DialogInterface;
import android.view.ViewTreeObserver;

/**
 * What happens when a dialog closes: 2 the loot dialog after a guild puzzle (the puzzle screen
 * closes), 3 the dialog's layout listener is removed, 4 the solver is stopped, 6 the loot dialog's
 * own listener is told (and the dialog lock released), 7 the task runs.
 */
public final class ClickHandler5 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final Object target;
    public final boolean flag;
    /** Kind 2's parts under the names the loot dialog's follow-up reads: the dialog (target) and its dismiss listener (owner). */
    public final Object lootDialog, dismissListener;

    public ClickHandler5(int kind, Object owner, Object target, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.flag = flag;
        this.lootDialog = target;
        this.dismissListener = owner;
    }

    public ClickHandler5(ViewTreeObserver observer, int kind, ViewTreeObserver.OnGlobalLayoutListener listener) {
        this(kind, observer, listener, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 2:
                ((DialogDismissListener) owner).host.game.exitPuzzle(false);
                break;
            case 3: {
                ViewTreeObserver observer = (ViewTreeObserver) owner;
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) target);
                }
                break;
            }
            case 4:
                ((HintFinder) target).cancelled = true;
                break;
            case 6:
                com.mimeno.jcross.UApp.instance.onDialogDismissed();
                if (target != null) {
                    ((DialogInterface.OnDismissListener) target).onDismiss(dialog);
                }
                break;
            case 7:
                ((Runnable) target).run();
                break;
        }
    }
}
