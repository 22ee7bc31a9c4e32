package unnamed;

import java.util.ArrayList;

/** Told when the shared selection (SelectionActions) changes, so visible rows can follow. */
public interface ActionModeListener {
    void updateAvatar(SelectionActions actions, boolean selectAll, boolean notify, ArrayList selected);
}
