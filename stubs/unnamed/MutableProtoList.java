package unnamed;

// Stand-in for renamed library internals (protobuf) used by SpanTextUtils and by stand-ins CopyableProtoList; members as their callers use them.
public interface MutableProtoList extends java.util.List<Object> {
}
