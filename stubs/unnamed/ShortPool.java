package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers; members as their callers use them.
public class ShortPool {
    public ShortPool() {
    }

    public ShortPool(int p0) {
    }
}
