package unnamed;

/** The goods group an airship carries: the item it brings. */
public final class GroupInfo {
    public final int itemId;

    public GroupInfo(int itemId) {
        this.itemId = itemId;
    }
}
