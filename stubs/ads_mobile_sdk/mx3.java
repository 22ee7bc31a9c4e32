package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class mx3 {
    public void a(Throwable p0) {
    }

    public void b(Throwable p0) {
    }

    public void close() {
    }
}
