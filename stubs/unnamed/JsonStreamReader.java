package unnamed;

// Stand-in for renamed library internals (androidx-javascriptengine) used by ScriptHelpers and by stand-ins JsonTreeAdapter; members as their callers use them.
public class JsonStreamReader {
    public void peek() throws java.io.IOException {
    }
}
