package unnamed;

import android.view.View;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder; members as their callers use them.
public class ViewCompatHelper30 {
    public Object view;

    public ViewCompatHelper30() {
    }

    public ViewCompatHelper30(int p0, View p1) {
    }
}
