/*
 * Click handler for a puzzle's defer and trash buttons in the list activity. It chooses its action
 * by type and cloudAllowed, and every path dismisses the dialog first and refreshes the list at
 * the end.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.mimeno.jcross.MA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

/**
 * Type 0 defers the puzzle and any other type trashes it. cloudAllowed is set for a puzzle already in
 * that list: the button then takes it out again.
 */
public final class SyncDialogListener implements View.OnClickListener {
    public final int type;
    public final MA activity;
    public final Dialog dialog;
    public final boolean cloudAllowed;
    public final LibraryPuzzle mapInfo;

    public SyncDialogListener(MA mapsActivity, Dialog dialog, boolean z, LibraryPuzzle libraryPuzzle, int i) {
        this.type = i;
        this.activity = mapsActivity;
        this.dialog = dialog;
        this.cloudAllowed = z;
        this.mapInfo = libraryPuzzle;
    }

    @Override
    public final void onClick(View view) {
        int type = this.type;
        boolean cloudAllowed = this.cloudAllowed;
        Dialog dialog = this.dialog;
        MA activity = this.activity;
        BaseGame mapInfo = this.mapInfo;
        switch (type) {
            case 0: {
                dialog.dismiss();
                // With cloudAllowed, the puzzle only leaves the deferred list.
                if (cloudAllowed) {
                    UApp.instance.library.deferredList.addEntry(mapInfo, true, true);
                    int pendingPage = MA.pendingPage;
                    activity.refreshList2();
                    return;
                }
                PuzzleLibrary library = UApp.instance.library;
                IdListStore deferred = library.deferredList;
                // Multi puzzles are left untouched here, but the list is still refreshed.
                if (!mapInfo.isMulti()) {
                    // A deferred puzzle leaves the trash.
                    library.trashList.addEntry(mapInfo, true, true);
                    // The contains check keeps the deferred list free of duplicates, and the toast
                    // appears only when the puzzle is actually added.
                    if (!deferred.contains(mapInfo)) {
                        deferred.add(mapInfo);
                        PuzzleLibrary.showMovedToast(activity, activity.getString(R.string.deferred));
                    }
                }
                int pendingPage = MA.pendingPage;
                activity.refreshList2();
                return;
            }
            default: {
                dialog.dismiss();
                // Both trash paths leave selection mode before refreshing, which the defer branch
                // does not; the plain path lets the library move the puzzle, passing it the
                // activity.
                if (cloudAllowed) {
                    UApp.instance.library.trashList.addEntry(mapInfo, true, true);
                    int pendingPage = MA.pendingPage;
                    activity.resetSelectionMode();
                    activity.refreshList2();
                    return;
                }
                UApp.instance.library.moveToTrash(mapInfo, activity);
                int pendingPage = MA.pendingPage;
                activity.resetSelectionMode();
                activity.refreshList2();
                return;
            }
        }
    }
}
