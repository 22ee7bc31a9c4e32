package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers; members as their callers use them.
public class ArrayValue implements ScriptValue {
    public ScriptValue get(int p0) {
        return null;
    }

    public int length() {
        return 0;
    }
}
