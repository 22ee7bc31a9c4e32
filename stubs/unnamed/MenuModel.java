package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) that the mixed classes reach; members as their callers use them.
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
