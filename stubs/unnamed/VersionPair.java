package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SpanTextUtils; members as their callers use them.
public class VersionPair {
    public final int first;
    public final int second;
    public final int index;

    public VersionPair(int first, int second, int index) {
        this.first = first;
        this.second = second;
        this.index = index;
    }
}
