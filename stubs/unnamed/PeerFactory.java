package unnamed;

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface;

// Stand-in for renamed library internals (androidx-webkit) used by MultiRoleAdapter; members as their callers use them.
public class PeerFactory {
    public PeerFactory() {
    }

    public PeerFactory(int p0, IsomorphicObjectBoundaryInterface p1) {
    }
}
