/*
 * Keeps the user's puzzle entries under the key "usr:". Each entry is stored both in the ordered
 * cells list and in cellMap by base name, so findCell is a map lookup while findCellByKey scans
 * the list by owner name.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

/** The folder of the user's own puzzles (.ujc files in the puzzles directory). */
public final class FolderItem extends FolderItem2 {
    public static FolderItem userFolder;

    public FolderItem() {
        key = "usr:";
    }

    @Override
    public void addCell(BaseGame cell) {
        cells.add(cell);
        // A later entry with the same base name replaces the earlier one in cellMap, while both
        // stay in cells.
        cellMap.put(cell.getBaseName(), cell);
    }

    @Override
    public BaseGame findCell(String name) {
        return name == null ? null : (BaseGame) cellMap.get(name);
    }

    @Override
    public BaseGame findCellByKey(String key) {
        for (Object cell : cells) {
            if (((BaseGame) cell).getOwnerName().equals(key)) {
                return (BaseGame) cell;
            }
        }
        return null;
    }

    @Override
    public BaseGame getCurrentCell() {
        // An empty folder gives null.
        return cells.isEmpty() ? null : (BaseGame) cells.get(0);
    }

    @Override
    public String getLabel(Context ctx) {
        return title;
    }

    @Override
    public SyncItem createSnapshot() {
        return new SyncItemNames();
    }

    @Override
    public BaseGame createCell() {
        return new UserResourceEntry();
    }
}
