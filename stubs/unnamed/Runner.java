package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by RequestHolder; members as their callers use them.
public class Runner {
    public Runner() {
    }

    public Runner(Session p0, Store p1, Gate p2, Limits p3, ServiceContainer p4) {
    }
}
