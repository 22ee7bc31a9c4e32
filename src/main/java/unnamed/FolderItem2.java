package unnamed;

import android.content.Context;

import com.mimeno.jcross.R;

import com.mimeno.jcross.MA;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class FolderItem2 {
    /** Progress and sync key: the cat.json key, "dwl:" or "usr:". */
    public String key;
    public String subtitle;
    /** Set once the category no longer exists in the bundled list. */
    public boolean removed;
    /** Cells by the name findCell looks up. */
    public HashMap cellMap = new HashMap();
    /** Cells that left the list but keep their progress. */
    public final ArrayList removedCells = new ArrayList();
    /** "More puzzles" links shown after the cells. */
    public ArrayList moreLinks;
    public String name;
    public String title;
    public String description;
    public String label;
    public String path;
    public boolean expanded;
    public boolean colored;
    public boolean solved;
    public boolean pinned;
    public boolean finished;
    public ArrayList entries;
    public final ArrayList cells = new ArrayList();

    public final ArrayList items = new ArrayList();

    /** Adds a cell to this folder. */
    public abstract void addCell(BaseGame cell);

    public abstract BaseGame findCell(String name);

    public abstract BaseGame findCellByKey(String key);

    public abstract BaseGame getCurrentCell();

    public abstract SyncItem createSnapshot();

    public abstract BaseGame createCell();

    public String getTitle(MA activity) {
        return getLabel(activity);
    }

    public boolean hasProgress() {
        return countSolved() > 0;
    }

    public boolean isCompleted() {
        return finished || !cells.isEmpty() && countSolved() == cells.size();
    }

    public boolean hasMore() {
        return moreLinks != null && !moreLinks.isEmpty();
    }

    /** Returns number of cells in this folder */
    public final int getCellCount() {
        return cells.size();
    }

    /**
     * Returns true for an empty folder. A cell counts only when isMulti returns true.
     */
    public boolean allSolved() {
        for (Object obj : cells) {
            if (!((BaseGame) obj).isMulti())
                return false;
        }
        return true;
    }

    public final int countSolved() {
        int count = 0;
        for (Object obj : cells) {
            if (((BaseGame) obj).isMulti())
                count++;
        }
        return count;
    }

    /** Whether this is a plain folder rather than a category. */
    public boolean isFolder() {
        // Every CategoryFolder, including its subclasses, reports false.
        return !(this instanceof CategoryFolder);
    }

    /** Whether this has entries to display */
    public final boolean hasEntries() {
        // entries may be null, unlike cells and items, which are final and created with the
        // object.
        return entries != null && !entries.isEmpty();
    }

    /**
     * Ignores ctx and returns description, which may be null.
     */
    public String getLabel(Context ctx) {
        return description;
    }

    /**
     * Get the drawable resource ID for the folder icon.
     * Returns color or black/white folder icon based on colored state.
     */
    public int getIconRes() {
        return colored ? R.drawable.ic_folder_color : R.drawable.ic_folder_bw;
    }

    public String getName() {
        return name;
    }

    /**
     * Once set, finished is not cleared here. An empty folder becomes finished on its first call.
     */
    public void markFinished() {
        if (!finished && allSolved()) {
            finished = true;
        }
    }
}
