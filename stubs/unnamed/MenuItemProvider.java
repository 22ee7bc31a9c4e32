package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by SequentialExecutorWorker and by stand-ins MenuProviderEntry; members as their callers use them.
public class MenuItemProvider {
}
