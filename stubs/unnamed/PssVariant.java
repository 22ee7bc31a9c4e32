package unnamed;

// Stand-in for renamed library internals (tink) that the mixed classes reach; members as their callers use them.
public class PssVariant {
    public static Object CRUNCHY;
    public static Object LEGACY;
    public static Object NO_PREFIX;
    public static Object TINK;
}
