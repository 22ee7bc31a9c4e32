package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by DeferredTask3, VariantHolder and by stand-ins a; members as their callers use them.
public class LifecycleEventKind {
}
