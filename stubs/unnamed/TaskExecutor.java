package unnamed;

// Stand-in for renamed library internals (androidx-work) that the mixed classes reach; members as their callers use them.
public interface TaskExecutor {
}
