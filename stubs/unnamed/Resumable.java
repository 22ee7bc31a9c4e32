package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class Resumable extends pr {
    public void resumeWith(Object p0) {
    }
}
