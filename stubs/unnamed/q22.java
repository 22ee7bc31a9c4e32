package unnamed;

import android.view.View;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class q22 {
    public View C;
    public View E;
}
