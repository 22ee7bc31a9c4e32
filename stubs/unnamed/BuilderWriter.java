package unnamed;

import java.io.Writer;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class BuilderWriter extends Writer {
    public BuilderWriter() {
    }

    public BuilderWriter(StringBuilder p0) {
    }

    public void close() {
    }

    public void flush() {
    }

    public void write(char[] p0, int p1, int p2) {
    }
}
