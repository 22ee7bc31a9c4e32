/*
 * A singleton context element that acts as its own key. fold applies the operation once, to the
 * initial value and itself. get, minusKey and plus delegate to the shared ContextElements helpers.
 */
package unnamed;

public final class EmptyContext implements Element, Key {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final Object fold(Object initial, FlowPayload operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public final Element get(Key key) {
        return ContextElements.get(this, key);
    }

    @Override
    public final Key getKey() {
        return this;
    }

    @Override
    public final ServiceContainer minusKey(Key key) {
        return ContextElements.minusKey(this, key);
    }

    @Override
    public final ServiceContainer plus(ServiceContainer context) {
        return ContextElements.plus(this, context);
    }
}
