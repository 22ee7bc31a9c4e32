package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ItemsMessage and by 3 library files that nothing calls; members as their callers use them.
public class EnumVerifiers {
    public static Object DEFAULT;
}
