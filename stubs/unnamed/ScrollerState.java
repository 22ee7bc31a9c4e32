package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TaskRunnable2 and by stand-ins ScrollAnimator; members as their callers use them.
public class ScrollerState {
    public float d;
    public long e;
    public long f;
    public long g;
    public Object h;
    public long i;

    public float a(long p0) {
        return 0f;
    }
}
