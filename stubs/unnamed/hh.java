package unnamed;

import android.content.Context;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter and by stand-ins ba1; members as their callers use them.
public class hh {
    public Object a;
    public Object b;
    public Object c;
    public Object d;

    public hh() {
    }

    public hh(Context p0, String p1, o81 p2, boolean p3) {
    }
}
