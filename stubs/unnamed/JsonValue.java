package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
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
