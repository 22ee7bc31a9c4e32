package unnamed;

// Stand-in for renamed library internals (protobuf) that the mixed classes reach; members as their callers use them.
public interface CopyableProtoList {
    MutableProtoList copyWithCapacity(int capacity);
}
