package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ComparatorByKind; members as their callers use them.
public class Edge {
    public int weight;
}
