package unnamed;

import java.util.Set;

// Stand-in for renamed library internals (androidx-javascriptengine) that the mixed classes reach; members as their callers use them.
public class SandboxFeatures {
    public Set supportedFeatures;

    public void fail(Exception p0) {
    }
}
