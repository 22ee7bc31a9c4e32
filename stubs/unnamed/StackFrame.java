package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CoroutineContinuation; members as their callers use them.
public interface StackFrame {
    default StackFrame getCallerFrame() { return null; }

    default void resumeWithoutStack(Object p0) {}
}
