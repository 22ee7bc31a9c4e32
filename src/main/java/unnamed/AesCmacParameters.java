/*
 * Holds an AES-CMAC PRF key size in bytes. The static factory accepts only 16 or 32. Equality and
 * hashing depend on the size alone. hasIdRequirement always answers false.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.util.Objects;

public final class AesCmacParameters extends Curve {
    public final int keySize;

    public AesCmacParameters(int keySize) {
        this.keySize = keySize;
    }

    /**
     * Any size other than 16 or 32 raises InvalidAlgorithmParameterException, and the message
     * quotes the size in bits, so 24 reads as 192. The catch rethrows it unchecked through
     * sneakyThrow, so callers need no throws clause. The public constructor does no such check.
     */
    public static AesCmacParameters fromKeySize(int keySize) {
        try {
            if(keySize != 16 && keySize != 32) {
                throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 128-bit and 256-bit are supported", new Object[]{keySize * 8}));
            }
            return new AesCmacParameters(keySize);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final boolean equals(Object other) {
        if(!(other instanceof AesCmacParameters)) {
            return false;
        }
        return ((AesCmacParameters)other).keySize == this.keySize;
    }

    public final boolean hasIdRequirement() {
        return false;
    }

    /**
     * The class object is part of the hash, so a different class with the same key size hashes
     * differently.
     */
    public final int hashCode() {
        return Objects.hash(new Object[]{AesCmacParameters.class, Integer.valueOf(this.keySize)});
    }

    public final String toString() {
        return StringHelpers.appendWithSuffix(this.keySize, "-byte key)", new StringBuilder("AesCmac PRF Parameters ("));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
