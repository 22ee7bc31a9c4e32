package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class JsonTreeAdapter {
    public Object read(JsonStreamReader p0) {
        return null;
    }
}
