package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by MultiRoleAdapter, OverflowMenuPopup and by stand-ins PopupMenuHelper; members as their callers use them.
public class SubMenuModel extends MenuModel {
    public MenuItemModel item;
    public MenuModel parentMenu;
}
