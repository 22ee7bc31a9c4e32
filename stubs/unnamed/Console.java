package unnamed;

// Stand-in for renamed library internals (androidx-other) used by RequestHolder; members as their callers use them.
public class Console {
    public SandboxFeatures features;

    public ErrorEvent drain() {
        return null;
    }

    public void report(ErrorEvent p0) {
    }
}
