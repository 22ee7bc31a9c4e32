package unnamed;

// Stand-in for renamed library internals (tink) that the mixed classes reach; members as their callers use them.
public class RsaSsaPssParameters {
    public int modulusSizeBits;
    public PssVariant variant;

    public boolean hasIdRequirement() {
        return false;
    }
}
