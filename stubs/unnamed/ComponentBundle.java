package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by RequestHolder, VariantHolder and by stand-ins CoroutineRunner; members as their callers use them.
public class ComponentBundle {
    public ComponentBundle() {
    }

    public ComponentBundle(ServiceContainer p0, Dispatcher p1, Scheduler p2) {
    }
}
