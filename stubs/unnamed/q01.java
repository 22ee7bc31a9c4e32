package unnamed;

import android.app.Dialog;

// Stand-in for a renamed library internal that holds a dialog (SwitchRunnable 14 dismisses it).
public class q01 {
    public Dialog e;
}
