package unnamed;

/** The result of analysing one line: its clues, its filled runs, and whether they conflict. */
public final class ItemArray {
    public CellItem[] items;
    public CellInfo[] spans;
    public boolean conflict;
}
