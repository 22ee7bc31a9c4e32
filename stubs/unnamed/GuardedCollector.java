package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by SpanTextUtils; members as their callers use them.
public class GuardedCollector {
    public final Emitter collector;
    public final ValueHolder holder;
    public final int kind;

    public GuardedCollector(Emitter collector, ValueHolder holder, int kind) {
        this.collector = collector;
        this.holder = holder;
        this.kind = kind;
    }
}
