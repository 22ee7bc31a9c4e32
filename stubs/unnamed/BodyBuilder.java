package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder; members as their callers use them.
public class BodyBuilder {
    public BodyBuilder() {
    }

    public BodyBuilder(int p0) {
    }

    public void add(String p0, String p1) {
    }

    public HeaderSet build() {
        return null;
    }

    public void remove(String p0) {
    }
}
