package unnamed;

import android.content.Context;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class id0 extends mv1 {
    public id0() {
    }

    public id0(Context p0, String p1, o81 p2, Object p3) {
    }
}
