package unnamed;

/**
 * A trade of the guild's shop as ActionClickListener 21 carries it out: the item and how many units of unitSize, the
 * price per unit (paid in entry's item), buying or selling, the shop offer it uses (bonus, may be null) and what runs
 * after it. itemId is zeroed once the order is spent.
 */
public final class TradeOrder {
    public int itemId;
    public int count;
    public int unitSize;
    public int unitPrice;
    public boolean buying;
    public Bonus bonus;
    public ItemEntry entry;
    public Runnable onDone;
}
