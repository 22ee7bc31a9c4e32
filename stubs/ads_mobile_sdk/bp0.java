package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class bp0 {
    public bp0(Object a, Object b, unnamed.ValueProvider c, int d) {
    }
}
