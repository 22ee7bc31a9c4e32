package unnamed;

/**
 * An item and an amount in a cost or a recipe: a TextSpan whose position is the item id and whose
 * (masked) length is the amount, read under the names itemId and getCount.
 */
public final class ResourceAmount extends TextSpan {
    public final int itemId;

    public ResourceAmount(int itemId, int count) {
        super(itemId, count);
        this.itemId = itemId;
    }

    public int getCount() {
        return getLength();
    }
}
