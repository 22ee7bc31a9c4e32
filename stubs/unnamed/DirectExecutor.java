package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils and by stand-ins TaskExecutorHolder, TaskImpl and by 1 library file that nothing calls; members as their callers use them.
public class DirectExecutor {
}
