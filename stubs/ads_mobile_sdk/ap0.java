package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class ap0 implements unnamed.ValueProvider {
    public final Object a;

    public ap0(Object a) {
        this.a = a;
    }

    @Override
    public Object getValue() {
        return a;
    }
}
