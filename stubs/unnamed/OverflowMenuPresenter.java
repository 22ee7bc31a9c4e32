package unnamed;

import android.view.View;

// Stand-in for renamed library internals (androidx-appcompat) used by SequentialExecutorWorker and by stand-ins ActionMenuView; members as their callers use them.
public class OverflowMenuPresenter {
    public MenuModel menu;
    public View menuView;
    public OverflowMenuPopup overflowPopup;
    public Object postedOpenRunnable;
}
