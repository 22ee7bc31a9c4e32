package unnamed;

// Stand-in for renamed library internals (kotlinx-serialization) used by SpanTextUtils and by stand-ins NullableWrapper; members as their callers use them.
public interface ValueSerializer {
    SerialShape serialDescriptor();
}
