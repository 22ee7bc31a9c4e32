package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ComponentHolder and by stand-ins EncodedParameters; members as their callers use them.
public class HashType {
    public static Object SHA1;
    public static Object SHA224;
    public static Object SHA256;
    public static Object SHA384;
    public static Object SHA512;
}
