package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class ak1 implements unnamed.ValueProvider {
    public final Object a;

    public ak1(Object a) {
        this.a = a;
    }

    public static ak1 a(Object value) {
        return new ak1(value);
    }

    @Override
    public Object getValue() {
        return a;
    }
}
