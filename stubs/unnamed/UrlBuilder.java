package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class UrlBuilder {
    public Object build() {
        return null;
    }

    public void parse(HttpUrl p0, String p1) {
    }
}
