package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by MultiTypeHolder and by 1 library file that nothing calls; members as their callers use them.
public class SchemaRegistry {
    public static SchemaRegistry instance;
}
