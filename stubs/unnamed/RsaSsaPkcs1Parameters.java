package unnamed;

// Stand-in for renamed library internals (tink) used by VariantHolder; members as their callers use them.
public class RsaSsaPkcs1Parameters extends gl1 {
    public int modulusSizeBits;
    public Pkcs1Variant variant;

    public boolean hasIdRequirement() {
        return false;
    }
}
