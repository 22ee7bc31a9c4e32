package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ComponentBuilder {
    public Object factory;
    public Object type;

    public void add(Object p0) {
    }

    public ComponentSpec build() {
        return null;
    }
}
