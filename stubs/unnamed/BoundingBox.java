package unnamed;

// Stand-in for renamed library internals (androidx-webkit) used by MultiRoleAdapter; members as their callers use them.
public class BoundingBox implements MessageMarker2 {
    public Object withCause(Throwable p0) {
        return null;
    }
}
