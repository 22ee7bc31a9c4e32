/*
 * When run, copies a Result's value into a TaskHolder, but only while the holder's value still
 * points at this task.
 */
package unnamed;

public final class LoadTask implements Runnable {
    public final TaskHolder owner;
    public final Result source;

    public LoadTask(TaskHolder taskHolder, Result result) {
        this.owner = taskHolder;
        this.source = result;
    }

    @Override
    public final void run() {
        if (this.owner.value == this) {
            Object value = FutureHelpers.getFutureValue(this.source);
            // The compare-and-set from this task leaves alone a holder whose value changed in the
            // meantime, and complete runs only when this task's swap wins.
            if (FutureHelpers.atomicHelper.casValue(this.owner, this, value)) {
                FutureHelpers.complete(this.owner);
            }
        }
    }
}
