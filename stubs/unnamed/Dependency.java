package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CommonUtils; members as their callers use them.
public class Dependency {
    public static Object required(Class p0) {
        return null;
    }
}
