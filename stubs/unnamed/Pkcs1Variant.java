package unnamed;

// Stand-in for renamed library internals (tink) used by VariantHolder and by stand-ins RsaSsaPkcs1Parameters; members as their callers use them.
public class Pkcs1Variant {
    public static Object CRUNCHY;
    public static Object LEGACY;
    public static Object NO_PREFIX;
    public static Object TINK;
}
