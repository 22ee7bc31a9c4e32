package unnamed;

// Stand-in for renamed library internals (tink) used by CryptoResult, MultiTypeHolder, VariantHolder and by stand-ins BaseResult, RsaSsaPssPublicKey, SignatureIdRequirement and by 4 library files that nothing calls; members as their callers use them.
public class IdRequirement {
    public static Object of(byte[] p0) {
        return null;
    }
}
