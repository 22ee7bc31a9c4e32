package unnamed;

// Stand-in for renamed library internals (unidentified) that the mixed classes reach; members as their callers use them.
public class SessionState extends RankedSession {
    public int rank;
}
