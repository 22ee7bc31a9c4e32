/*
 * Returns newly allocated random bytes filled by the SecureRandom that RANDOM_POOL hands out.
 */
package unnamed;

import java.security.SecureRandom;

public abstract class SecureRandomUtil {
    public static final IndexedThreadLocal RANDOM_POOL = new IndexedThreadLocal(7);

    public static byte[] randomBytes(int numBytes) {
        // A numBytes of 0 gives an empty array, and a negative value throws
        // NegativeArraySizeException.
        byte[] retval = new byte[numBytes];
        ((SecureRandom) RANDOM_POOL.get()).nextBytes(retval);
        return retval;
    }
}
