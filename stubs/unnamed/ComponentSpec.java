package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CommonUtils and by stand-ins ComponentBuilder; members as their callers use them.
public class ComponentSpec {
    public static ComponentBuilder builder(Class p0) {
        return null;
    }
}
