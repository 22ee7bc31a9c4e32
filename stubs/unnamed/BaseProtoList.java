package unnamed;

// Stand-in for renamed library internals (protobuf) that the first commit lacks; used by ConfigMessage4, SpanTextUtils; members as their callers use them.
public interface BaseProtoList {
    boolean isMutable();
}
