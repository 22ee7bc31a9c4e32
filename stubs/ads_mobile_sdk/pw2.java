package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class pw2 {
    public pw2 a;

    public Comparable f() {
        return null;
    }
}
