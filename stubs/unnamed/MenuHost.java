package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by SequentialExecutorWorker, TaskRunner and by stand-ins MenuProviderEntry; members as their callers use them.
public class MenuHost {
    public void refreshMenu() {
    }

    public void showSubMenu(MenuEntry p0, Object p1, int p2) {
    }
}
