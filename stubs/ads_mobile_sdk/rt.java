package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class rt {
    public final int a;
    public final String b;

    public rt(int a, String b) {
        this.a = a;
        this.b = b;
    }
}
