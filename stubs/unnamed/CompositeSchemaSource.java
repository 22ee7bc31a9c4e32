package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by MultiRoleAdapter, MultiTypeHolder; members as their callers use them.
public class CompositeSchemaSource {
    public CompositeSchemaSource() {
    }

    public CompositeSchemaSource(int p0, SchemaSource[] p1) {
    }
}
