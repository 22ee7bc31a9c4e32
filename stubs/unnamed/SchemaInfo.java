package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class SchemaInfo {
    public SchemaInfo() {
    }

    public SchemaInfo(ItemsMessage p0, String p1, Object[] p2) {
    }
}
