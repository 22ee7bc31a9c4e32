package unnamed;

import android.view.View;

/**
 * Kind 4: the sign-in dialog shows its register screen (the username field). Kind 0: an author's
 * favourite and hidden buttons show their state.
 */
public final class DeferredAction implements Runnable {
    public final Object a, b, c, d;
    public final int kind;
    /** A follow-up some callers attach (SwitchRunnable 22 runs it). */
    public Runnable action;
    public final boolean flag;

    public DeferredAction(Object a, Object b, Object c, Object d, int kind, boolean flag) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.kind = kind;
        this.flag = flag;
    }

    public DeferredAction(View favButton, java.util.concurrent.atomic.AtomicBoolean favorite, View trashButton,
            java.util.concurrent.atomic.AtomicBoolean trashed, int kind) {
        this(favButton, favorite, trashButton, trashed, kind, false);
    }

    @Override
    public void run() {
        if (kind == 4) {
            ((View) b).setVisibility(View.VISIBLE);
            ((View) b).requestFocus();
            ((Runnable) d).run();
        } else if (kind == 0) {
            ((View) a).setSelected(((java.util.concurrent.atomic.AtomicBoolean) b).get());
            ((View) c).setSelected(((java.util.concurrent.atomic.AtomicBoolean) d).get());
        }
    }
}
