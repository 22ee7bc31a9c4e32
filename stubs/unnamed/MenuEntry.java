package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by MultiTypeHolder, TaskRunner and by stand-ins MenuHost, MenuHoverListener; members as their callers use them.
public class MenuEntry {
    public boolean hasSubMenu() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }
}
