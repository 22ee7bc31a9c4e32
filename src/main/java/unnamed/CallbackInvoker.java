/*
 * Supplier that runs one of two methods on a stored callback, chosen by kind, and always yields
 * the unit value.
 */
package unnamed;

public final class CallbackInvoker extends LambdaBase implements Supplier {
    public final int kind;
    public final androidx.activity.a callback;

    public CallbackInvoker(final androidx.activity.a callback, final int kind) {
        super(0);
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        final int index = this.kind;
        final Object value = UnitValue.INSTANCE;
        final androidx.activity.a callback = this.callback;
        // Kind 1 calls b(). Kind 0 and every other value call c(), so kind 2, for example, behaves
        // the same as kind 0.
        switch (index) {
            case 1: {
                callback.b();
                return value;
            }
            case 0: {
                callback.c();
                return value;
            }
            default: {
                callback.c();
                return value;
            }
        }
    }
}
