package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers and by stand-ins JsonAdapters; members as their callers use them.
public class JsonTreeAdapter {
    public Object read(JsonStreamReader p0) throws java.io.IOException {
        return null;
    }
}
