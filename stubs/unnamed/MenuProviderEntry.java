package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by SequentialExecutorWorker; members as their callers use them.
public class MenuProviderEntry extends MenuItemProvider {
    public MenuHost host;
}
