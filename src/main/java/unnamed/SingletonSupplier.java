/*
 * Shared supplier whose get returns the value field of a LazyValue, cast to DefaultHolder; that
 * LazyValue is built once per instance around a new DefaultHolder.
 */
package unnamed;

public final class SingletonSupplier implements Provider3 {
   public static final SingletonSupplier INSTANCE = new SingletonSupplier();
   public final LazyValue supplier;

   public SingletonSupplier() {
      DefaultHolder holder = new DefaultHolder();
      this.supplier = new LazyValue(holder);
   }

   @Override
   public final Object get() {
      return (DefaultHolder) this.supplier.value;
   }
}
