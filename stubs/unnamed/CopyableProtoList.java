package unnamed;

// Stand-in for renamed library internals (protobuf) that the first commit lacks; used by SpanTextUtils; members as their callers use them.
public interface CopyableProtoList {
    MutableProtoList copyWithCapacity(int capacity);
}
