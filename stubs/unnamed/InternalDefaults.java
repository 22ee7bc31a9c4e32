package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter; members as their callers use them.
public class InternalDefaults {
    public static int flag;
}
