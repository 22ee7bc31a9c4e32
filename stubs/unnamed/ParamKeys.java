package unnamed;

// Stand-in for renamed library internals (ads-sdk) used by HermeticOverrides; members as their callers use them.
public final class ParamKeys {
    public static Object keyFor(Object value) {
        return value;
    }
}
