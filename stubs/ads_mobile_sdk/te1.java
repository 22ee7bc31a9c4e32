package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class te1 {
    public final Object a;
    public final boolean b;

    public te1(Object a, boolean b) {
        this.a = a;
        this.b = b;
    }
}
