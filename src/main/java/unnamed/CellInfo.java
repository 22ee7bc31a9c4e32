package unnamed;

import java.util.ArrayList;

/** One filled run during the line analysis, with the clues that may cover it. */
public final class CellInfo {
    public Span span;
    public int index;
    public ArrayList<CellItem> items = new ArrayList<>();
    /** The clue this run was pinned to. */
    public CellItem match;

    public CellItem firstItem() {
        return items.get(0);
    }

    public boolean isResolved() {
        return match != null;
    }
}
