package unnamed;

/** One toolbar of GA.toolbarGroups: the toolbar's id, its row length and its items in order. */
public final class PairList {
    /** The exit-point menu role (ActionClickListener 19): the dungeon view and the item the row stands for. */
    public Object gameView;
    public int value;

    public final int key;
    public final int rowLength;
    public final ItemRules[] items;

    public PairList(int key, int rowLength, ItemRules[] items) {
        this.key = key;
        this.rowLength = rowLength;
        this.items = items;
    }
}
