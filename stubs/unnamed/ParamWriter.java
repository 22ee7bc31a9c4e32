package unnamed;

// Stand-in for renamed library internals (ads-sdk) that the first commit lacks; used by HermeticOverrides; members as their callers use them.
public interface ParamWriter {
    void put(Object key, String value);
}
