package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public interface StackFrame {
    default StackFrame getCallerFrame() { return null; }

    default void resumeWithoutStack(Object p0) {}
}
