package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ComponentHolder; members as their callers use them.
public class FragmentEncoder {
    public static String toEncodedFragment(Object p0) {
        return null;
    }
}
