/*
 * Serves a single shared instance whose get returns the value field of a LazyValue built around a
 * FontProvider.
 */
package unnamed;

public final class SingletonSupplier2 implements Provider3 {
   public static final SingletonSupplier2 INSTANCE = new SingletonSupplier2();
   public final LazyValue provider;

   public SingletonSupplier2() {
      FontProvider fontProvider = new FontProvider();
      this.provider = new LazyValue(fontProvider);
   }

   @Override
   public final Object get() {
      return (FontProvider) this.provider.value;
   }
}
