package unnamed;

// Stand-in for renamed library internals (protobuf) used by SpanTextUtils; members as their callers use them.
public interface CopyableProtoList {
    MutableProtoList copyWithCapacity(int capacity);
}
