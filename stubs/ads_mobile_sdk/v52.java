package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class v52 {
    public v52() {
    }

    public v52(Object p0, Object p1, Object p2, Object p3, Object p4) {
    }
}
