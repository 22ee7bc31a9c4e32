/*
 * Singleton provider whose get returns the UploadFlags held in a LazyValue built along with
 * INSTANCE.
 */
package unnamed;

public final class SharedSupplier implements Provider3 {
    public static final SharedSupplier INSTANCE = new SharedSupplier();
    public final LazyValue supplier = new LazyValue(new UploadFlags());

    @Override
    public final Object get() {
        return (UploadFlags) this.supplier.value;
    }
}
