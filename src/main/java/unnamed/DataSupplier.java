/*
 * Shared supplier whose get returns the SuppliedValues held in a LazyValue wrapping an instance
 * created eagerly in the constructor.
 */
package unnamed;

public final class DataSupplier implements ValueSupplier {
    public static final DataSupplier INSTANCE = new DataSupplier();
    public final LazyValue lazy;

    public DataSupplier() {
        SuppliedValues comp = new SuppliedValues();
        lazy = new LazyValue(comp);
    }

    @Override
    public final Object get() {
        return (SuppliedValues) lazy.value;
    }
}
