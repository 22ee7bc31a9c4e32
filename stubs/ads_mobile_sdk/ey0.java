package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class ey0 {
    public static Object D;

    public Object a(String p0, Object p1, Object p2) {
        return null;
    }
}
