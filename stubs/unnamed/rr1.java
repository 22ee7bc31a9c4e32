package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ActivityLifecycleObserver, DelegatingAdapter; members as their callers use them.
public class rr1 {
    public void a() {
    }

    public void b() {
    }
}
