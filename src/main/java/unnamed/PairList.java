package unnamed;

/** One toolbar of GA.toolbarGroups: the toolbar's id, its row length and its items in order. */
public final class PairList {
    public final int key;
    public final int rowLength;
    public final ItemRules[] items;

    public PairList(int key, int rowLength, ItemRules[] items) {
        this.key = key;
        this.rowLength = rowLength;
        this.items = items;
    }
}
