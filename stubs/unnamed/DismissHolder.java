package unnamed;

import android.content.DialogInterface;

// Stand-in for renamed library internals (unidentified library) used by TaskRunnable2; members as their callers use them.
public class DismissHolder {
    public DialogInterface.OnDismissListener dismissListener;
}
