package unnamed;

// Stand-in for renamed library internals (unidentified library) used by EmptyContext; members as their callers use them.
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
