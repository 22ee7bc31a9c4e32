package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils and by stand-ins JsonObj; members as their callers use them.
public class JsonArr {
    public void add(JsonObj p0) {
    }
}
