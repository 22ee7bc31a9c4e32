package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder and by stand-ins EncodedParameters; members as their callers use them.
public class HashType {
    public static Object SHA1;
    public static Object SHA224;
    public static Object SHA256;
    public static Object SHA384;
    public static Object SHA512;
}
