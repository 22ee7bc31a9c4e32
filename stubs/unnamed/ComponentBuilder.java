package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CommonUtils and by stand-ins ComponentSpec; members as their callers use them.
public class ComponentBuilder {
    public Object factory;
    public Object type;

    public void add(Object p0) {
    }

    public ComponentSpec build() {
        return null;
    }
}
