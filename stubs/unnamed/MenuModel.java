package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by MultiRoleAdapter, MultiTypeHolder, OverflowMenuPopup, SequentialExecutorWorker, TaskRunner and by stand-ins MenuBinding, MenuHoverListener, MenuPresenterCallback, OverflowMenuPresenter and 3 more; members as their callers use them.
public class MenuModel {
    public MultiTypeHolder callback;

    public void close(boolean p0) {
    }

    public MenuModel getRootMenu() {
        return null;
    }

    public void setCollapsed(boolean p0) {
    }
}
