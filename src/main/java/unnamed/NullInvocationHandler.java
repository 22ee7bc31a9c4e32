package unnamed;

/** A three-argument function that always returns null. */
public final class NullInvocationHandler implements TriFunction {
    public static final NullInvocationHandler INSTANCE = new NullInvocationHandler();

    @Override
    public final Object invoke(Object proxy, Object method, Object args) {
        return null;
    }
}
