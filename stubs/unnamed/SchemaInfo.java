package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ItemsMessage; members as their callers use them.
public class SchemaInfo {
    public SchemaInfo() {
    }

    public SchemaInfo(ItemsMessage p0, String p1, Object[] p2) {
    }
}
