package unnamed;

/** A route of the airship: where it flies, how long (seconds) and the goods it brings back. */
public final class AirshipRoute {
    public final int titleRes;
    public final int travelTime;
    public final int itemId;
    public final int count;
    public boolean unlocked = true;
    /** The goods the airship takes out (sellItem, at sellPrice each) and brings back (buyItem at buyPrice). */
    public int sellItem = BoardState.ITEM_CLOTH;
    public int sellPrice = 12;
    public int buyPrice = 10;
    public int buyItem;

    public final int getIcon() {
        return ((Item2) BoardState.itemsById.get(itemId)).sortOrder;
    }

    public final boolean isHidden() {
        return !unlocked;
    }

    public AirshipRoute(int titleRes, int travelTime, int itemId, int count) {
        this.titleRes = titleRes;
        this.travelTime = travelTime;
        this.itemId = itemId;
        this.count = count;
        this.buyItem = itemId;
    }
}
