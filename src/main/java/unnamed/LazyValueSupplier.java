/*
 * Supplies a value from the holder chosen by mode. Mode 0 gives the process name from the holder's
 * lazy details, forcing them on first use; any other mode resolves the holder's source through
 * ParentHolder.
 */
package unnamed;

public final class LazyValueSupplier
implements Supplier {
    public final int mode;
    public final ProcessInfoHolder holder;

    public LazyValueSupplier(ProcessInfoHolder processInfoHolder, int mode) {
        this.mode = mode;
        this.holder = processInfoHolder;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return ((ProcessDetails)this.holder.detailsLazy.getValue()).processName;
            default:
                return ParentHolder.resolve(this.holder.source);
        }
    }
}
