package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class f11 {
    public static Object a;

    public static void b(String message, Object error) {
    }
}
