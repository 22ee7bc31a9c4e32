package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder; members as their callers use them.
public interface TextCallback {
    void updateTitle(String p0);
}
