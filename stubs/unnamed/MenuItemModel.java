package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by MultiRoleAdapter, OverflowMenuPopup and by stand-ins SubMenuModel; members as their callers use them.
public class MenuItemModel {
    public int flags;
}
