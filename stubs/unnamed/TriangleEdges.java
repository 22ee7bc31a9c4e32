package unnamed;

// Stand-in for renamed library internals (delaunay) used by AtomicHelperBase; members as their callers use them.
public class TriangleEdges {
    public int vertexA;
    public int vertexB;
    public int vertexC;
    public float centerX;
    public float centerY;
    public float radiusSq;
}
