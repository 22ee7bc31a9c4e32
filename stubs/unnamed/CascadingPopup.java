package unnamed;

import android.os.Handler;
import java.util.ArrayList;

// Stand-in for renamed library internals (androidx-appcompat) used by MultiTypeHolder; members as their callers use them.
public class CascadingPopup {
    public Handler handler;
    public ArrayList shownMenus;
}
