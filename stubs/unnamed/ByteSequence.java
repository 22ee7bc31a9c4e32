package unnamed;

// Stand-in for renamed library internals (protobuf) used by HermeticOverrides and by 4 library files that nothing calls; members as their callers use them.
public interface ByteSequence {
    int size();

    byte byteAt(int index);
}
