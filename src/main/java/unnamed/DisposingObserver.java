/*
 * Observer that disposes its owning Cancellable when an error arrives and always reports itself as
 * not disposed.
 */
package unnamed;

public final class DisposingObserver extends DisposableBase {
    public final Cancellable owner;

    public DisposingObserver(Cancellable cancellable) {
        this.owner = cancellable;
    }

    @Override
    public final boolean isDisposed() {
        return false;
    }

    @Override
    public final void onError(Throwable th) {
        this.owner.dispose();
    }
}
