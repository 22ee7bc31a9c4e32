package unnamed;

// Stand-in for renamed library internals (kotlinx-serialization) used by SpanTextUtils; members as their callers use them.
public class NullableWrapper implements ValueSerializer {
    public final ValueSerializer serializer;

    public NullableWrapper(ValueSerializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public SerialShape serialDescriptor() {
        return new SerialShape() {
            @Override
            public boolean isNullable() {
                return true;
            }
        };
    }
}
