package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiRoleAdapter; members as their callers use them.
public class Scanner {
    public static Scanner shared;
}
