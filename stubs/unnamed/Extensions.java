package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class Extensions {
    public static Extensions DEFAULT;
    public static Object EMPTY;
}
