package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by MultiRoleAdapter and by 1 library file that nothing calls; members as their callers use them.
public class CodedOutput {
    public Object outputWriter;

    public void writeTag(int p0, int p1) {
    }

    public void writeVarint(int p0) {
    }
}
