package unnamed;

/**
 * A category of puzzles, as opposed to a plain folder: the bundled categories and the downloaded
 * list. Cells are found by name through cellMap.
 */
public abstract class CategoryFolder extends FolderItem2 {

    @Override
    public BaseGame findCell(String name) {
        return name == null ? null : (BaseGame) cellMap.get(name);
    }

    /** Matches the owner name ("key/name") of a cell. */
    @Override
    public BaseGame findCellByKey(String key) {
        for (Object cell : cells) {
            if (((BaseGame) cell).getOwnerName().equals(key)) {
                return (BaseGame) cell;
            }
        }
        return null;
    }

    /** The first cell not finished yet, or null when all are. */
    @Override
    public BaseGame getCurrentCell() {
        for (Object cell : cells) {
            if (!((BaseGame) cell).isFinished()) {
                return (BaseGame) cell;
            }
        }
        return null;
    }

    @Override
    public void addCell(BaseGame cell) {
        cells.add(cell);
        cellMap.put(cell.getBaseName(), cell);
    }
}
