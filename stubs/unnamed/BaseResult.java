package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CryptoResult and by 2 library files that nothing calls; members as their callers use them.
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
