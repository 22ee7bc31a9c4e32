package unnamed;

// Stand-in for renamed library internals (protobuf) used by SpanTextUtils; members as their callers use them.
public final class FieldAccess {
    public static Object read(long offset, Object message) {
        return null;
    }

    public static void write(long offset, Object message, Object value) {
    }
}
