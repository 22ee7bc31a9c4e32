package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) that the mixed classes reach; members as their callers use them.
public class MenuEntry {
    public boolean hasSubMenu() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }
}
