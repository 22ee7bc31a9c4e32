package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner; members as their callers use them.
public class ResolverHolder {
    public static Object resolver;
}
