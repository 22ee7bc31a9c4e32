package unnamed;

import android.view.View;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public class q22 {
    public View C;
    public View E;
}
