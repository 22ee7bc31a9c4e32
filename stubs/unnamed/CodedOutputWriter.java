package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by MultiTypeHolder; members as their callers use them.
public class CodedOutputWriter {
    public Object wrapper;

    public void writeTag(int p0, int p1) {
    }
}
