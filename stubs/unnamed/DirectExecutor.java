package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ListenableCallableTask, SharedUtils and by stand-ins TaskExecutorHolder, TaskImpl; members as their callers use them.
public class DirectExecutor {
}
