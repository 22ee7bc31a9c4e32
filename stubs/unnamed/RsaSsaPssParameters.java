package unnamed;

// Stand-in for renamed library internals (tink) used by VariantHolder and by stand-ins RsaSsaPssPublicKey; members as their callers use them.
public class RsaSsaPssParameters {
    public int modulusSizeBits;
    public PssVariant variant;

    public boolean hasIdRequirement() {
        return false;
    }
}
