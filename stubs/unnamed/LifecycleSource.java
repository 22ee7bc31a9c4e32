package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by LifecycleRunnableObserver, VariantHolder; members as their callers use them.
public class LifecycleSource {
}
