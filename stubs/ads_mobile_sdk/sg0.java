package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class sg0 {
    public ValueProviderStub E3;
    public Component c;

    public static class ValueProviderStub {
        public Object get() {
            return null;
        }
    }

    public static class Component {
        public Object I0, a1, h, t, u, y4, x4, h2, r4, I, d, K, C1, k0;
    }
}
