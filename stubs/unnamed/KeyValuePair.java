package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HttpRequest, SharedUtils; members as their callers use them.
public class KeyValuePair {
    public Object first;
    public Object second;
}
