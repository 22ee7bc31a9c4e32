package unnamed;

import android.view.MenuItem;

// Stand-in for renamed library internals (androidx-appcompat) used by MultiTypeHolder; members as their callers use them.
public interface MenuHoverListener {
    void onItemHoverEnter(MenuModel p0, MenuEntry p1);

    void onItemHoverExit(MenuModel p0, MenuItem p1);
}
