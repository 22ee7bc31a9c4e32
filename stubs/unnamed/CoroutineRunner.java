package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by RequestHolder and by 1 library file that nothing calls; members as their callers use them.
public class CoroutineRunner {
    public final Dispatcher dispatcher;
    public final Store store;
    public final Options options;
    public final Tracker tracker;
    public final ComponentBundle bundle;

    public CoroutineRunner(Dispatcher dispatcher, Store store, Options options, Tracker tracker, ComponentBundle bundle) {
        this.dispatcher = dispatcher;
        this.store = store;
        this.options = options;
        this.tracker = tracker;
        this.bundle = bundle;
    }
}
