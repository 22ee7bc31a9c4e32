package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MessageMarker2, TaskRunner; members as their callers use them.
public interface MarkerBase {
    default Object build() { return null; }

    default void log(String p0, Object[] p1) {}

    default Object withCause(Throwable p0) { return null; }
}
