package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) used by VariantHolder; members as their callers use them.
public interface LazyProvider {
    Object get();
}
