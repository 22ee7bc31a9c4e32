package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CryptoResult, RequestBundle, ResultWrapper; members as their callers use them.
public class BaseResult {
    public Curve getCurve() {
        return null;
    }

    public IdRequirement getHash() {
        return null;
    }

    public Integer getOrdinal() {
        return null;
    }
}
