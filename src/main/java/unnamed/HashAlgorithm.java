/*
 * Named constants for the SHA-256, SHA-384 and SHA-512 choices; toString returns the name passed
 * at construction, such as "SHA384".
 */
package unnamed;

public final class HashAlgorithm {
    public final String algorithmName;
    public static final HashAlgorithm SHA256 = new HashAlgorithm("SHA256");
    public static final HashAlgorithm SHA384 = new HashAlgorithm("SHA384");
    public static final HashAlgorithm SHA512 = new HashAlgorithm("SHA512");

    @Override
    public final String toString() {
        return algorithmName;
    }

    public HashAlgorithm(String name) {
        algorithmName = name;
    }
}
