package unnamed;

// Stand-in for renamed library internals (ads-sdk) used by HermeticOverrides; members as their callers use them.
public interface ParamWriter {
    void put(Object key, String value);
}
