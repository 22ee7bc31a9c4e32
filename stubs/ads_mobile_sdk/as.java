package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class as {
    public static Object a$2;

    public static Object a$17;
}
