package unnamed;

// Stand-in for renamed library internals (unidentified library) used by StatusCode; members as their callers use them.
public interface MatchCallback {
    default Object getResult() { return null; }

    default boolean handleMatch(CharSequence p0, int p1, int p2, CodepointTable p3) { return false; }
}
