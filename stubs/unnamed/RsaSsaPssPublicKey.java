package unnamed;

import java.math.BigInteger;

// Stand-in for renamed library internals (tink) used by VariantHolder and by 1 library file that nothing calls; members as their callers use them.
public class RsaSsaPssPublicKey {
    public RsaSsaPssPublicKey() {
    }

    public RsaSsaPssPublicKey(RsaSsaPssParameters p0, BigInteger p1, IdRequirement p2, Integer p3) {
    }
}
