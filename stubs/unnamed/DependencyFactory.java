package unnamed;

// Stand-in for renamed library internals (androidx-webkit) used by VariantHolder; members as their callers use them.
public interface DependencyFactory {
    Object createProvider();
}
