package unnamed;

// Stand-in for renamed library internals (gson) used by SpanTextUtils and by stand-ins JsonNullElem; members as their callers use them.
public class JsonElem {
    public boolean asBoolean() {
        return false;
    }

    public String asString() {
        return null;
    }

    public int asInt() {
        return 0;
    }

    public long asLong() {
        return 0L;
    }

    public JsonObj asObject() {
        return new JsonObj();
    }

    public JsonElems asArray() {
        return new JsonElems();
    }
}
