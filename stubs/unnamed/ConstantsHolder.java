package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by Defaults, MultiTypeHolder; members as their callers use them.
public class ConstantsHolder {
    public static int value;
}
