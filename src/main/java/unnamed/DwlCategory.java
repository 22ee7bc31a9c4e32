package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The downloaded list: its puzzles by id, the puzzles that left it (flag 0x40000000), the top
 * lists and the ranks. There is one, current.
 */
public final class DwlCategory extends CategoryFolder {
    public static DwlCategory current;

    /** Puzzles that left the list, by id. */
    public final HashMap removedById = new HashMap();
    /** Top lists 0 (all time), 1 (week) and 2 (new): id to 1-based rank. */
    public final ArrayList rankMaps = new ArrayList();
    /** Best rank of each id over the top lists, packed as list << 16 | rank. */
    public final HashMap byRank = new HashMap();
    /** The four received top tables, as ids. */
    public final int[][] tables = new int[4][];

    public DwlCategory() {
        key = "dwl:";
        for (int i = 0; i < 3; i++) {
            rankMaps.add(new HashMap());
        }
    }

    /** Ids in old sync blobs were names: the digits, or 0. */
    public static int idFromName(String name) {
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public LibraryPuzzle findCell(String name) {
        return (LibraryPuzzle) cellMap.get(idFromName(name));
    }

    @Override
    public String getLabel(Context ctx) {
        return title;
    }

    /** A cell flagged as gone goes to the removed lists. */
    @Override
    public void addCell(BaseGame cell) {
        LibraryPuzzle puzzle = (LibraryPuzzle) cell;
        if ((puzzle.flags & 0x40000000) != 0) {
            removedCells.add(puzzle);
            removedById.put(puzzle.id, puzzle);
        } else {
            cells.add(puzzle);
            cellMap.put(puzzle.id, puzzle);
        }
    }

    /** Keeps a puzzle that left the list, so its progress survives if it comes back. */
    public void unregister(LibraryPuzzle puzzle) {
        puzzle.flags |= 0x40000000;
        addCell(puzzle);
    }

    @Override
    public SyncItem createSnapshot() {
        return new SyncItemIds();
    }

    @Override
    public BaseGame createCell() {
        return new LibraryPuzzle();
    }
}
