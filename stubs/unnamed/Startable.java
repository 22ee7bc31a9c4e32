package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder; members as their callers use them.
public interface Startable {
    void start();
}
