package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class jc0 {
    public jc0(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
    }
}
