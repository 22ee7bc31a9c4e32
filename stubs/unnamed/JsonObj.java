package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class JsonObj {
    public void add(String p0, JsonArr p1) {
    }

    public void add(String p0, JsonObj p1) {
    }

    public void addProperty(String p0, String p1) {
    }

    public JsonValue get(String p0) {
        return null;
    }

    public final LinkedEntrySet members = new LinkedEntrySet();
}
