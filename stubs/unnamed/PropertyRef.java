package unnamed;

// Stand-in for renamed library internals (ads-sdk) used by CommonUtils; members as their callers use them.
public class PropertyRef {
    public PropertyRef() {
    }

    public PropertyRef(Object p0, Class p1, String p2, String p3, int p4) {
    }
}
