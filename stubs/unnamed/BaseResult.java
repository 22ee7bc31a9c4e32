package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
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
