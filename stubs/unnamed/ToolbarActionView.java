// Stand-in for AndroidX AppCompat's Toolbar expanded-action-view presenter (b: the expanded menu item).
package unnamed;

import android.view.MenuItem;

public class ToolbarActionView {
    public MenuItem b;
}
