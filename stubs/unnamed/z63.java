package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class z63 {
    public static String b;
    public static String c;
    public static gj1 d;
}
