/*
 * Click listener that runs its given task synchronously on every click, whatever its kind.
 */
package unnamed;

import android.view.View;

/** A dialog button that runs a task. */
public final class RunTaskListener implements View.OnClickListener {
    public final int kind;
    public final Runnable task;

    public RunTaskListener(int kind, Runnable task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        task.run();
    }
}
