package unnamed;

/**
 * One line of an inventory: an item and how many of it. special marks a reward shown with a
 * highlight (a quest's special prize).
 */
public class ItemEntry {
    public Item2 item;
    public int id;
    public boolean special;
    /** Set once the entry's goods were taken from a production. */
    public boolean collected;
    /** The item the entry stands for in a trade row (the one that is bought or used). */
    public Item2 activeItem;
    private int amount;

    public ItemEntry(Item2 item, int count) {
        this.item = item;
        this.activeItem = item;
        this.id = item == null ? 0 : item.itemId;
        this.amount = count;
    }

    public ItemEntry(int itemId, int count) {
        this((Item2) BoardState.itemsById.get(itemId), count);
        this.id = itemId;
    }

    public final int getCount() {
        return amount;
    }

    public final int count() {
        return amount;
    }

    public final void setCount(int count) {
        amount = count;
    }

    /** The most of this item one slot holds. */
    public final int maxCount() {
        return item == null || item.maxStack <= 0 ? 9999 : item.maxStack;
    }
}
