package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class xa3 {
    public static mx3 a(xa3 p0, s21 p1, Object p2, fy3 p3) {
        return null;
    }
}
