package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ComparatorByKind; members as their callers use them.
public class Edge {
    public int weight;
}
