package unnamed;

import java.io.Writer;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers; members as their callers use them.
// A Writer into a StringBuilder.
public class BuilderWriter extends Writer {
    public final StringBuilder builder;

    public BuilderWriter() {
        this(new StringBuilder());
    }

    public BuilderWriter(StringBuilder p0) {
        this.builder = p0;
    }

    public void close() {
    }

    public void flush() {
    }

    public void write(char[] p0, int p1, int p2) {
        builder.append(p0, p1, p2);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
