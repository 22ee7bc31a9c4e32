package unnamed;

// Stand-in for renamed library internals (unidentified library) used by Identifier and by 1 library file that nothing calls; members as their callers use them.
public class Failures {
    public static void failArgument(String p0) {
        throw new IllegalArgumentException(p0);
    }
}
