package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by VariantHolder and by 1 library file that nothing calls; members as their callers use them.
public class LifecycleSource {
}
