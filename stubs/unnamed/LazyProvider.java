package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) that the first commit lacks; used by VariantHolder; members as their callers use them.
public interface LazyProvider {
    Object get();
}
