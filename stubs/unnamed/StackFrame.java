package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CoroutineContinuation; members as their callers use them.
public interface StackFrame {
    default StackFrame getCallerFrame() { return null; }

    default void resumeWithoutStack(Object p0) {}
}
