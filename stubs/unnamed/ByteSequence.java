package unnamed;

// Stand-in for renamed library internals (protobuf) that the first commit lacks; used by BufferedCodedOutputStream, ByteArrayString, HermeticOverrides, HpackWriter, UnknownFieldSetLite; members as their callers use them.
public interface ByteSequence {
    int size();

    byte byteAt(int index);
}
