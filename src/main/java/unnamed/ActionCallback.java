package unnamed;

/** Steps run when something finishes; kind 13 redraws the library list after a preview closes. */
public final class ActionCallback implements Runnable {
    public final int kind;
    public final Object target;

    public ActionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 13) {
            ((MenuActionListener) target).activity.refreshList2();
        }
    }
}
