package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder; members as their callers use them.
public class UrlBuilder {
    public Object build() {
        return null;
    }

    public void parse(HttpUrl p0, String p1) {
    }
}
