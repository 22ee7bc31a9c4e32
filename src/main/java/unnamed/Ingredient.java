package unnamed;

/** An item a crafted recipe uses. */
public final class Ingredient {
    public final int itemId;
    public final int count;

    public Ingredient(int itemId, int count) {
        this.itemId = itemId;
        this.count = count;
    }
}
