package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class cy3 {
    public Object a;

    public static mx3 a(s21 p0, Object p1, boolean p2) {
        return null;
    }

    public static ads_mobile_sdk.cy3 b() {
        return null;
    }
}
