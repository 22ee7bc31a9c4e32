package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by SequentialExecutorWorker and by stand-ins PopupMenuHelper; members as their callers use them.
public class MenuPopup {
    public boolean isShowing() {
        return false;
    }
}
