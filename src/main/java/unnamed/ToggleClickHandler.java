package unnamed;

import android.view.View;

import com.mimeno.jcross.MA;

/**
 * Long presses on the library list. Kind 0 on a puzzle starts selecting; kind 1 on a bookmark row
 * (FolderTag) or a favourite author removes it; kind 2 on the refresh button reloads the whole list.
 */
public final class ToggleClickHandler implements View.OnLongClickListener {
    public final MA activity;
    public final int kind;

    public ToggleClickHandler(MA activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View v) {
        MA activity = this.activity;
        Object tag = v.getTag();
        switch (kind) {
            case 0:
                if (tag instanceof LibraryPuzzle) {
                    activity.queueDownload((LibraryPuzzle) tag, true, v);
                    return true;
                }
                return false;
            case 1:
                PuzzleLibrary library = com.mimeno.jcross.UApp.instance.library;
                if (tag instanceof FolderTag && ((FolderTag) tag).bookmark == null) tag = ((FolderTag) tag).value;
                if (tag instanceof FolderTag && ((FolderTag) tag).bookmark != null) {
                    library.removeBookmark(((FolderTag) tag).bookmark.encodedName());
                } else if (tag instanceof String) {
                    library.touchRecentAuthor((String) tag);
                } else {
                    return false;
                }
                activity.refreshList2();
                return true;
            default:
                activity.reloadList(0, true);
                return true;
        }
    }
}
