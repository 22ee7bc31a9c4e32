package unnamed;

import java.util.Set;

// Stand-in for renamed library internals (androidx-javascriptengine) used by RequestHolder and by stand-ins Console; members as their callers use them.
public class SandboxFeatures {
    public Set supportedFeatures;

    public void fail(Exception p0) {
    }
}
