package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by MultiRoleAdapter, MultiTypeHolder and by stand-ins CompositeSchemaSource, DateTimeFormatter6, EmptyString, SchemaSources and 1 more; members as their callers use them.
public class SchemaSource {
}
