package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers; members as their callers use them.
public class SizedCache {
    public SizedCache() {
    }

    public SizedCache(int p0) {
    }
}
