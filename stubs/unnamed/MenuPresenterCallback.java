package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by MultiRoleAdapter and by stand-ins ActionPresenter; members as their callers use them.
public interface MenuPresenterCallback {
    void onCloseMenu(MenuModel p0, boolean p1);

    boolean onOpenSubMenu(MenuModel p0);
}
