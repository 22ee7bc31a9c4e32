package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AtomicHelperBase, SharedUtils and by stand-ins JsonObj; members as their callers use them.
public class JsonValue {
    public boolean getAsBoolean() {
        return false;
    }

    public Object getAsLong() {
        return null;
    }

    public String asText() {
        return null;
    }

    public int asInt() {
        return 0;
    }
}
