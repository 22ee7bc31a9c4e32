package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder and by 2 library files that nothing calls; members as their callers use them.
public class EmptyString {
    public static SchemaSource instance;
}
