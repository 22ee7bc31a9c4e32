package unnamed;

import java.io.StringWriter;
import java.io.Writer;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class xu0 {
    public Writer b;

    public xu0() {
    }

    public xu0(StringWriter p0, Object p1, Object p2, Object p3, Object p4) {
    }

    public void h(Object p0) {
    }

    public void j() {
    }
}
