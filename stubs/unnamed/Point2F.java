package unnamed;

// Stand-in for renamed library internals (delaunay) used by AtomicHelperBase; members as their callers use them.
public class Point2F {
    public float x;
    public float y;

    public Point2F(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
