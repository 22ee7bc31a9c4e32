package unnamed;

import android.content.Context;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter; members as their callers use them.
public class ServiceBundle {
    public ServiceBundle() {
    }

    public ServiceBundle(Context p0, ComponentProvider p1, ComponentProvider p2, int p3, boolean p4) {
    }
}
