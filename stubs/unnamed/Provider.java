package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) that the mixed classes reach; members as their callers use them.
public interface Provider<T> {
    Object get();

    default void onEvent(ErrorEvent p0) {}
}
