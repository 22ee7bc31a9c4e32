package unnamed;

// Stand-in for renamed library internals (unidentified) that the mixed classes reach; members as their callers use them.
public class HintFinder {
    public Object resultDetail;
    public int resultType;
}
