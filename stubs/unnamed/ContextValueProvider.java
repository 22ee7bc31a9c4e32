package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CommonUtils; members as their callers use them.
public class ContextValueProvider {
    public ContextValueProvider() {
    }

    public ContextValueProvider(String p0, Diagnostics p1, int p2) {
    }

    public ContextValueProvider(int p0, VersionInfo p1) {
    }
}
