package unnamed;

// Stand-in for renamed library internals (tink) that the first commit lacks; used by CryptoResult, KeysetKeyEntry, MultiTypeHolder, PrefixIndex, PuzzleBase, PuzzleListBase and 1 more and by stand-ins BaseResult, RsaSsaPssPublicKey, SignatureIdRequirement; members as their callers use them.
public class IdRequirement {
    public static Object of(byte[] p0) {
        return null;
    }
}
