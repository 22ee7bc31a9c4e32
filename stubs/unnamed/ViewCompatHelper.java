package unnamed;

import android.view.View;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class ViewCompatHelper {
    public ViewCompatHelper() {
    }

    public ViewCompatHelper(int p0, View p1) {
    }
}
