package unnamed;

import android.view.View;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder; members as their callers use them.
public class ViewCompatHelper {
    public ViewCompatHelper() {
    }

    public ViewCompatHelper(int p0, View p1) {
    }
}
