package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by MultiTypeHolder; members as their callers use them.
public class SizedMessageFactory extends SchemaSource {
    public SizedMessageFactory() {
    }

    public SizedMessageFactory(int p0) {
    }
}
