package unnamed;

// Stand-in for renamed library internals (protobuf-lite) that the mixed classes reach; members as their callers use them.
public class CompositeSchemaSource {
    public CompositeSchemaSource() {
    }

    public CompositeSchemaSource(int p0, SchemaSource[] p1) {
    }
}
