package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils, SpanTextUtils and by stand-ins JsonArr, JsonElem, su1, uz; members as their callers use them.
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
