package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ContextElements {
    public static Element get(EmptyContext p0, Key p1) {
        return null;
    }

    public static ServiceContainer minusKey(EmptyContext p0, Key p1) {
        return null;
    }

    public static ServiceContainer plus(EmptyContext p0, ServiceContainer p1) {
        return null;
    }
}
