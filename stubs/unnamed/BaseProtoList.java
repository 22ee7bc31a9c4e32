package unnamed;

// Stand-in for renamed library internals (protobuf) used by SpanTextUtils and by 1 library file that nothing calls; members as their callers use them.
public interface BaseProtoList {
    boolean isMutable();
}
